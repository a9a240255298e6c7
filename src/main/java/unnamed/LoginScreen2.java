/*
 * Runs the title screen before a game session. It draws a randomly chosen hero over the logo and
 * offers menus to start, choose an area, enter an account, read help or exit, then walks the
 * connection through the area list, the server list and the login. User choices arrive in
 * handle(Message) and server packets in onEvent(PropertyTable), and both branch on the shared
 * state field (1 fetching areas, 2 or 4 logging in, 3 waiting for game data after a server is
 * chosen, 0 otherwise). The area address, account, server id and stored result are kept in the
 * record store under Rms keys and read back on the next update. Game data (3007) in state 3 or 4
 * fills the hero and AppState, then switches to a MapScene.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen2 extends ComponentPanel {
  private RmsStore recordStore = null;
  private Image logoImage = null, heroFrame = null, heroSheet = null, overlayImage = null;
  /**
   * One index from update selects an entry in all four offset tables, so each hero sheet has its
   * own placement; e.g. i = 3 draws hero3.png at (15-13, 5+25) = (2, 30) and cloud.png at (15-10,
   * 5+63) = (5, 68).
   */
  private int[] heroOffsetX = { 3, -4, -2, -13, -10, -10 };
  private int[] heroOffsetY = { 25, 25, 25, 25, 25, 18 };
  private int[] overlayOffsetX = { -7, -10, -10, -10, -8, -8 };
  private int[] overlayOffsetY = { 60, 60, 60, 63, 60, 60 };
  private int frameX, frameY;
  private int overlayX, overlayY;
  /**
   * Either -1, 0 or +1, recomputed in every paint and added to both the hero and the overlay y, so
   * the two move together.
   */
  private int bobOffset;

  private WaitDialog connectingMenu = null;
  private WaitDialog loginWaitMenu = null;
  private WaitDialog serverWaitMenu = null;
  private ItemList lastMenu = null;
  private ItemList mainMenu = null;
  private ItemList areaMenu = null;
  private ItemList loggedInMenu = null;
  private ItemList serverMenu = null;
  /**
   * The cancel event (-100) and the end of the area-list handling set this back to 0.
   */
  public int state = 0;
  /**
   * areaNames/areaIds and serverIds are indexed by a menu item id; the id equal to the array
   * length is the appended back item.
   */
  private String[] areaNames = null;
  private int[] areaIds = null;
  private int[] serverIds = null;
  private String userName = null;
  private String password = null;
  /**
   * Read in update and sent with every token login; once game data arrives, a positive
   * resultLength causes it to be overwritten in the store.
   */
  private byte[] rmsResult = null;
  private int resultLength = 0;
  /**
   * Static, so it counts finished update calls across instances; on the first launch the main menu
   * is shown even when an area address is saved.
   */
  private static int launchCount = 0;
  private PagedText selectionPopup = null;
  /**
   * Scene ids from the database, passed to each buildLoginWithToken call.
   */
  private int[] sceneIds = null;

  public LoginScreen2() {
    super(0xd1);
  }

  public final void update() {
    this.recordStore = getRoster();
    this.logoImage = ImageLoader.getCachedImage("logotitle.png");

    Random random = new Random();
    // A single index in 0..5 picks the hero sheet, the four offsets and the overlay.
    int i = Math.abs(random.nextInt()) % 6;

    this.frameX = this.heroOffsetX[i];
    this.frameY = this.heroOffsetY[i];
    this.overlayX = this.overlayOffsetX[i];
    this.overlayY = this.overlayOffsetY[i];
    this.heroSheet = ImageLoader.getCachedImage(new StringBuffer().append("/role/hero").append(i).append(".png").toString());
    // Only the top quarter of the sheet is cut out as the frame, e.g. a 40x160 sheet gives a 40x40
    // frame.
    this.heroFrame = Image.createImage(this.heroSheet, 0, 0, this.heroSheet.getWidth(), this.heroSheet.getHeight() / 4, 0);

    String overlayFile = null;
    // Heroes 0-1 use yun.png, 2-3 cloud.png and 4-5 fire.png.
    if (i < 2)
      overlayFile = "yun.png";
    else if (i < 4)
      overlayFile = "cloud.png";
    else
      overlayFile = "fire.png";

    this.overlayImage = ImageLoader.getCachedImage(new StringBuffer().append("/role/").append(overlayFile).toString());

    // With less than 36 K of storage free (the scene cache is not ready) only the notice is shown;
    // the early return skips the menus, the stored result, the session keys and the launch count.
    if (!getDatabase().ready) {
      PagedText dialog = new PagedText(createCenteredBox(160, 180), true, true, LayoutTable.layoutCapQ);
      dialog.eventCode = 80;
      dialog.setText("\u6ce8\u610f!\n\u4e3a\u4fdd\u8bc1\u672c\u6e38\u620f\u7684\u987a\u5229\u8fd0\u884c,\u8bf7\u5148\u9000\u51fa\u6e38\u620f\u7136\u540e\u91ca\u653e 36 K\u4ee5\u4e0a\u5b58\u50a8\u7a7a\u95f4,\u4e4b\u540e\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u5373\u53ef,\u8c22\u8c22\u3002");

      addAndActivate(dialog);
      return;
    }
    String savedUrl = this.recordStore.getString("RmsAreaIP");
    // A null or all-zero address counts as no area saved; pendingAction stays null, and quick
    // start then shows the account prompt instead of connecting.
    if (savedUrl == null || savedUrl.equals("000.000.000.000")) {
      AppState.pendingAction = null;
    } else {
      AppState.pendingAction = new StringBuffer().append("socket://").append(savedUrl).toString();
    }
    // The logged-in menu only appears from the second launch on, and only with a saved area.
    if (launchCount == 0 || AppState.pendingAction == null) {
      this.buildMainMenu();
      addAndActivate(this.mainMenu);
    } else {
      buildLoggedInMenu();
      addAndActivate(this.loggedInMenu);
    }

    this.rmsResult = getRoster().getBytes("RmsResult");
    if (this.rmsResult != null) {
      try {
        // The leading 2 bytes give the usable length, as MapScene.saveState writes them: 0 or any
        // read error drops the result, and a shorter length trims it, e.g. 40 in a 1000-byte
        // record keeps the first 40 bytes.
        this.resultLength = ByteUtil.readShort(this.rmsResult, 0);

        if (this.resultLength == 0) {
          this.rmsResult = null;
        } else if (this.resultLength < this.rmsResult.length) {
          byte[] trimmed = new byte[this.resultLength];
          System.arraycopy(this.rmsResult, 0, trimmed, 0, this.resultLength);
          this.rmsResult = trimmed;
        }
      } catch (Exception e) {
        this.rmsResult = null;
      }
    }

    this.sceneIds = getDatabase().getSceneIds();
    GameCanvasBase.getRegistry().clear();
    launchCount++;
  }

  /**
   * Stores a nonzero value from -999 to 999 in AppState.timeout, seeded from the clock; the loop
   * repeats only when the remainder is 0.
   */
  private void generateSessionId() {
    Random random = new Random(System.currentTimeMillis());
    AppState.timeout = 0;

    while (AppState.timeout == 0) {
      AppState.timeout = random.nextInt() % 1000;
    }
  }

  private void buildMainMenu() {
    // Wait screen shown by connectDefaultServer; it cannot be cancelled.
    this.connectingMenu = new WaitDialog("正在连接大话嘻游，请稍候…", null, this);
    this.connectingMenu.cancelable = false;

    String[] menuItems = { "快速开始", "选择分区", "官方网站", "游戏说明", "退出游戏" };
    // Item ids 1-5 follow the list order, and handle reads this list's choices under code 11.
    this.mainMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapO), LayoutTable.layoutCapP, 10);

    for (int i = 0; i < menuItems.length; i++) {
      this.mainMenu.addItem(i + 1, menuItems[i]);
    }
  }

  private void buildLoggedInMenu() {
    // loginWaitMenu covers the connect in tryLogin, and serverWaitMenu covers the token login
    // after a server is chosen.
    this.loginWaitMenu = new WaitDialog("正在连接大话嘻游，请稍候…", null, this);
    this.loginWaitMenu.cancelable = false;
    this.serverWaitMenu = new WaitDialog("正在连接大话嘻游，请稍候…", null, this);
    this.serverWaitMenu.cancelable = false;

    String[] menuItems = { "开始游戏", "输入帐号", "官方网站", "游戏说明", "退出游戏" };
    // handle matches these ids in its case 31 branch, so the site, help and exit items are 4-6
    // here but 3-5 in the main menu.
    int[] menuIds = { 1, 2, 4, 5, 6 };

    this.loggedInMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapO), LayoutTable.layoutCapP, 30);

    for (int i = 0; i < menuItems.length; i++) {
      this.loggedInMenu.addItem(menuIds[i], menuItems[i]);
    }
  }

  /**
   * Draws the logo, hero frame and overlay from the fixed base (15, 5) plus the per-hero offsets,
   * then the child menus and dialogs through super.paint.
   */
  public final void paint(Graphics g) {
    setClip(g);

    // tickCount mod 6 maps to -1, -1, 0, 0, 1, 1; e.g. tick 10 gives frame 4 and bobOffset 1.
    int frame = (int) this.tickCount % 6;

    switch (frame) {
      case 0:
      case 1:
        this.bobOffset = -1;
        break;
      case 2:
      case 3:
        this.bobOffset = 0;
        break;
      case 4:
      case 5:
        this.bobOffset = 1;
        break;
    }

    // 0x14 is Graphics.TOP | Graphics.LEFT, so each position is an image's top-left corner.
    g.drawImage(this.logoImage, 15, 5, 0x14);
    g.drawImage(this.heroFrame, 15 + this.frameX, 5 + this.frameY + this.bobOffset, 0x14);
    g.drawImage(this.overlayImage, 15 + this.overlayX, 5 + this.overlayY + this.bobOffset, 0x14);

    super.paint(g);
  }

  /**
   * A non-blank saved user and password show loginWaitMenu and open a connection to the saved
   * area, and onEvent's message 100 then sends the login for state 2 or 4. Otherwise a prompt is
   * shown, and previousMenu is kept as lastMenu to return to when it closes.
   */
  private void tryLogin(ItemList previousMenu) {
    area.resetKeyState();

    String savedUser = this.recordStore.getString("RmsUserName");
    String savedPass = this.recordStore.getString("RmsPassword");

    if (savedUser != null && savedUser.trim().length() > 0 && savedPass != null && savedPass.trim().length() > 0) {
      // loginWaitMenu only exists after buildLoggedInMenu, which a quick start from the main menu
      // may not have run yet.
      if (loginWaitMenu == null) {
        buildLoggedInMenu();
      }

      area.replaceScreen(loginWaitMenu);
      getNetwork().host = AppState.pendingAction;
      getNetwork().startSending();
    } else {
      String message = "请输入帐号密码开始游戏";
      PagedText dialog = new PagedText(createCenteredBox(150, 100), true, true, LayoutTable.layoutCapQ);

      // A saved user with a blank password gets its own prompt; closing it through handle's 70
      // branch opens LoginScreen.
      if (savedUser != null && savedUser.trim().length() > 0 && (savedPass == null || savedPass.trim().length() == 0)) {
        message = "密码为空，按确定键输入密码";
      }

      dialog.setText(message);
      this.lastMenu = previousMenu;
      // eventCode 70 pairs this dialog with the 70/73 branch of handle, which returns to lastMenu.
      dialog.eventCode = 70;
      addAndActivate(dialog);
    }
  }

  /**
   * Opens a connection to AppState.gameServer behind a wait screen; the caller first sets state 1,
   * so message 100 answers with a keep-alive and 3001 builds the area menu.
   */
  public final void connectDefaultServer() {
    this.area.replaceScreen(this.connectingMenu);
    getNetwork().host = AppState.gameServer;
    getNetwork().startSending();
  }

  /**
   * Handles UI events. -100 cancels a wait, 11, 21, 31 and 41 come from the four lists, 80 exits,
   * and 50/53, 60/63, 70/73 and 90/93 close the dialogs created with eventCode 50, 60, 70 and 90.
   */
  public final void handle(Message event) {
    try {
      switch (event.code) {
        case -100: // cancel
          this.area.selectScreen(this);

          // Only in state 3 is the server menu still a child, so a cancel there swaps it for the
          // logged-in menu before the connection closes.
          if (this.state == 3) {
            removeChild(this.serverMenu);
            addAndActivate(this.loggedInMenu);
          }

          this.state = 0;
          getNetwork().close();
          break;
        case 11: // main menu
          switch (this.mainMenu.getSelectedId()) {
            case 1: // 快速开始
              // With no saved area, the prompt closes back to the main menu through the 50 branch.
              if (AppState.pendingAction == null) {
                PagedText dialog = new PagedText(createCenteredBox(150, 100), true, true, null);
                dialog.setText("请输入帐号密码开始游戏");
                dialog.eventCode = 50;
                addAndActivate(dialog);
                this.lastMenu = this.mainMenu;
              } else {
                // State 4 lets message 100 try the token login with the saved RmsSrvID before
                // falling back to the account login.
                this.state = 4;
                tryLogin(this.mainMenu);
              }
              break;
            case 2: // 选择分区
              this.state = 1;

              if (AppState.pendingAction == null) {
                this.area.replaceScreen(new RegisterScreen(this));
              } else {
                connectDefaultServer();
              }
              break;
            case 3: // 官方网站
              this.lastMenu = this.mainMenu;
              openWebsite();
              break;
            case 4: // 游戏说明
              this.lastMenu = this.mainMenu;
              showHelp();
              break;
            case 5: // 退出游戏
              getHost().shutdown(true);
              break;
          }
          break;
        case 21: // area menu
          removeChild(this.selectionPopup);

          // With no area list, only item 0 (back) exists; otherwise the item whose id equals the
          // list length is back.
          if (this.areaNames == null) {
            if (this.areaMenu.getSelectedId() == 0) {
              addAndActivate(this.mainMenu);
            }
          } else if (this.areaMenu.getSelectedId() == this.areaNames.length) {
            addAndActivate(this.mainMenu);
          } else {
            // A negative id leaves the area menu in place and state unchanged.
            if (this.areaMenu.getSelectedId() < 0) {
              return;
            }
            String area = new StringBuffer().append(this.areaNames[this.areaMenu.getSelectedId()]).append(":").append(this.areaIds[this.areaMenu.getSelectedId()])
                .toString();
            AppState.pendingAction = new StringBuffer().append("socket://").append(area).toString();
            this.recordStore.putString("RmsAreaIP", area);
            buildLoggedInMenu();
            addAndActivate(this.loggedInMenu);
          }

          removeChild(this.areaMenu);
          this.state = 0;
          break;
        case 31: // logged in menu
          switch (this.loggedInMenu.getSelectedId()) {
            case 1: // 开始游戏
              // State 2 always takes the account login in onEvent, so the server list (3004)
              // follows and the server is picked by hand.
              this.state = 2;
              tryLogin(this.loggedInMenu);
              break;
            case 2: // 输入帐号
              this.state = 2;
              this.area.replaceScreen(new LoginScreen());
              break;
            case 3:
              this.area.replaceScreen(new RegisterScreen());
              break;
            case 4: // 官方网站
              this.lastMenu = this.loggedInMenu;
              openWebsite();
              break;
            case 5: // 游戏说明
              this.lastMenu = this.loggedInMenu;
              showHelp();
              break;
            case 6: // 退出游戏
              getHost().shutdown(true);
              break;
          }
          break;
        case 41: // server menu
          removeChild(this.selectionPopup);

          // Same back-item rule as the area menu; going back also closes the connection opened for
          // the login.
          if (this.serverIds == null) {
            if (this.serverMenu.getSelectedId() == 0) {
              this.state = 0;
              removeChild(this.serverMenu);
              addAndActivate(this.loggedInMenu);
              getNetwork().close();
            }
          } else if (this.serverMenu.getSelectedId() == this.serverIds.length) {
            this.state = 0;
            removeChild(this.serverMenu);
            addAndActivate(this.loggedInMenu);
            getNetwork().close();
          } else if (this.serverMenu.getSelectedId() >= 0) {
            // The chosen server is saved as RmsSrvID, and a later quick start in state 4 reads it
            // to skip this menu.
            this.recordStore.putInt("RmsSrvID", this.serverIds[this.serverMenu.getSelectedId()]);
            this.state = 3;
            this.area.replaceScreen(this.serverWaitMenu);
            // userName and password were set when message 100 arrived in state 2 or 4.
            getNetwork().send(PacketBuilder.buildLoginWithToken(this.userName, this.password, this.serverIds[this.serverMenu.getSelectedId()], this.rmsResult,
                this.sceneIds));
          }
          break;
        case 50:
        case 53:
          // Shared close path for dialogs created with eventCode 50. Focus returns to lastMenu.
          removeChild((PagedText) event.data);
          activateChild(this.lastMenu);
          break;
        case 60:
        case 63: // credits
          // A dialog from showHelp (eventCode 60) closes into showCredits's dialog, whose 90/93
          // branch returns to lastMenu.
          removeChild((PagedText) event.data);
          showCredits();
          break;
        case 80: // kill app
          getHost().shutdown(true);
          break;
        case 70: // login prompt
        case 73:
          PagedText closedDialog = (PagedText) event.data;
          removeChild(closedDialog);
          activateChild(this.lastMenu);

          // A saved user without a password goes straight to LoginScreen once the prompt closes.
          if (this.recordStore.getString("RmsUserName") != null && this.recordStore.getString("RmsUserName").trim().length() > 0
              && (this.recordStore.getString("RmsPassword") == null || this.recordStore.getString("RmsPassword").trim().length() == 0)) {
            this.area.replaceScreen(new LoginScreen());
          }
          break;
        case 90:
        case 93:
          removeChild((PagedText) event.data);
          activateChild(this.lastMenu);
          break;
      }
    } catch (Exception e) {
      // An exception in any branch is printed and the event is dropped.
      e.printStackTrace();
      return;
    }
  }

  /**
   * Shows the site dialog (closed through the 50 branch), asks the platform to open a page and
   * waits 500 ms before checking AppState.finished.
   */
  private void openWebsite() {
    PagedText dialog = new PagedText(createCenteredBox(150, 100), true, true, null);
    dialog.setText("欢迎访问大话嘻游\nWAP官方网站:\nhttp://www.portal.example");
    dialog.eventCode = 50;
    addAndActivate(dialog);

    try {
      this.area.midlet.platformRequest("http://reg.portal.example/sanjie/reg/login.aspx?id=2");
      Thread.sleep(500L);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // AppState.finished, not platformRequest's result, decides whether the app shuts down here.
    if (AppState.finished) {
      getHost().shutdown(true);
    } else {
      area.resetKeyState();
    }
  }

  /**
   * Its close event 60 chains into showCredits, so help always ends with the credits before focus
   * returns to lastMenu.
   */
  private void showHelp() {
    PagedText dialog = new PagedText(createCenteredBox(160, 180), true, true, null);
    dialog.setText(GameResources.helpText);
    dialog.eventCode = 60;
    addAndActivate(dialog);
    area.resetKeyState();
  }

  private void showCredits() {
    PagedText dialog = new PagedText(createCenteredBox(160, 180), true, true, null);
    dialog.setText(GameResources.aboutText);
    dialog.eventCode = 90;
    addAndActivate(dialog);
    area.resetKeyState();
  }

  /**
   * Handles server packets by the type in field 0x1: 100 is answered according to state, 3001 is
   * the area list, 3003/3006 redirect to a message scene, 3004 is the server list and 3007 is game
   * data.
   */
  public final void onEvent(PropertyTable packet) {
    int msgType = packet.getIntOrZero(0x1);

    switch (msgType) {
      case 100:
        if (this.state == 1) {
          getNetwork().send(PacketBuilder.buildKeepAlive());
        } else if (this.state == 2 || this.state == 4) {
          int serverId = 0;
          boolean hasServerId = false;

          // Only state 4 reads RmsSrvID; a stored id above 0 sends the token login, while 0 or
          // state 2 sends the account login.
          if (this.state == 4) {
            serverId = this.recordStore.getInt("RmsSrvID", 0);
            if (serverId > 0) {
              hasServerId = true;
            }
          } else {
            hasServerId = false;
          }

          // Credentials from AppState win when both are non-blank; otherwise the stored ones are
          // used.
          if (AppState.userId != null && AppState.userId.trim().length() > 0 && AppState.sessionKey != null && AppState.sessionKey.trim().length() > 0) {
            this.userName = AppState.userId;
            this.password = AppState.sessionKey;
          } else {
            this.userName = this.recordStore.getString("RmsUserName");
            this.password = this.recordStore.getString("RmsPassword");
          }

          if (hasServerId) {
            getNetwork().send(PacketBuilder.buildLoginWithToken(this.userName, this.password, serverId, this.rmsResult, this.sceneIds));
          } else {
            getNetwork().send(PacketBuilder.buildLoginAccount(this.userName, this.password));
          }
        }
        break;
      case 3001: // area list
        if (this.state == 1) {
          this.area.removeScreen(this.connectingMenu, true);
          // 0xa7/0xa8 give the address parts, 0xa9 and 0xaa the two halves of each label, and 0xab
          // the role flags; all are read by the same index.
          this.areaNames = packet.getStringArray(0xa7);
          this.areaIds = packet.getIntArray(0xa8);
          String[] areaNames2 = packet.getStringArray(0xa9);
          String[] areaNames3 = packet.getStringArray(0xaa);
          int[] areaRoles = packet.getIntArray(0xab);

          removeChild(this.mainMenu);
          this.areaMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapO), LayoutTable.layoutCapP, 20);
          this.selectionPopup = new PagedText(createBoxFromArray(LayoutTable.layoutCapM), true, false, LayoutTable.layoutCapN);
          this.selectionPopup.setText("请选择分区");

          if (this.areaNames == null) {
            this.areaMenu.addItem(0, "返回");
          } else {
            // A single area is taken without a menu, with the same saves as the case 21 branch of
            // handle.
            if (this.areaNames.length == 1) {
              String selectedArea = new StringBuffer().append(this.areaNames[0]).append(":").append(this.areaIds[0]).toString();
              AppState.pendingAction = new StringBuffer().append("socket://").append(selectedArea).toString();
              this.recordStore.putString("RmsAreaIP", selectedArea);
              this.buildLoggedInMenu();
              addAndActivate(this.loggedInMenu);
              // Closed as after a list: the login connects anew, and a client left open would
              // keep a second reader on the socket.
              getNetwork().close();
              this.state = 0;
              return;
            }

            for (int i = 0; i < this.areaNames.length; i++) {
              // Item ids equal array indexes, so case 21 can index areaNames and areaIds with the
              // selected id; a role of 1 sets addItem's flag.
              this.areaMenu.addItem(i, new StringBuffer().append(areaNames2[i]).append(" ").append(areaNames3[i]).toString(), areaRoles[i] == 1);
            }

            this.areaMenu.addItem(this.areaNames.length, "返回");
          }

          addChild(this.selectionPopup);
          addAndActivate(this.areaMenu);
          // The connection is closed once the list is shown; choosing an area only saves it, and
          // the login later opens a new connection.
          getNetwork().close();
        }
        break;
      case 3003:
      case 3006:
        // Both types leave the title screen for a MessageScene built from field 0x60's text and
        // field 108's link.
        String errorMsg = packet.getString(0x60);
        String url = packet.getString(108);
        this.area.requestSwitch(new MessageScene(errorMsg, url));
        break;
      case 3004: // server list
        if (this.state == 2 || this.state == 4) {
          // Only a wait dialog on top is removed, e.g. loginWaitMenu from tryLogin.
          if (this.area.currentScreen instanceof WaitDialog) {
            this.area.removeScreen(this.area.currentScreen, true);
          }

          this.area.selectScreen(this);
          this.serverIds = packet.getIntArray(0xac);
          String[] serverNames2 = packet.getStringArray(0xa9);
          String[] serverNames3 = packet.getStringArray(0xaa);
          int[] serverRoles = packet.getIntArray(0xab);

          removeChild(this.loggedInMenu);
          this.serverMenu = new ItemList(createBoxFromArray(LayoutTable.layoutCapO), LayoutTable.layoutCapP, 40);
          this.selectionPopup = new PagedText(createBoxFromArray(LayoutTable.layoutCapM), true, false, LayoutTable.layoutCapN);
          this.selectionPopup.setText("请选服务器");

          if (this.serverIds == null) {
            this.serverMenu.addItem(0, "返回");
          } else {
            // One server skips the menu and enters state 3 directly, as if it had been chosen in
            // case 41.
            if (this.serverIds.length == 1) {
              this.recordStore.putInt("RmsSrvID", this.serverIds[0]);
              this.state = 3;
              this.area.replaceScreen(this.serverWaitMenu);
              getNetwork().send(PacketBuilder.buildLoginWithToken(this.userName, this.password, this.serverIds[0], this.rmsResult, this.sceneIds));
              return;
            }

            for (int i = 0; i < this.serverIds.length; i++) {
              this.serverMenu.addItem(i, new StringBuffer().append(serverNames2[i]).append(" ").append(serverNames3[i]).toString(), serverRoles[i] == 1);
            }

            this.serverMenu.addItem(this.serverIds.length, "返回");
          }

          addChild(this.selectionPopup);
          addAndActivate(this.serverMenu);
        }
        break;
      case 3007: // game data
        this.generateSessionId();

        // A positive length means the result was sent with the login; 1000 zero bytes replace it,
        // and their leading length of 0 makes the next update drop it.
        if (this.resultLength > 0) {
          getRoster().putBytes("RmsResult", new byte[1000]);
        }

        int resultCode = packet.getIntOrZero(0x15);
        int zoneId = packet.getIntOrZero(0x6);
        int rawPosition = packet.getIntOrZero(0x1e);
        // The position packs the map id as its hundreds, e.g. 1234 gives map 12; the full value
        // also goes to MapScene.
        int mapId = rawPosition / 100;

        int[] statsKeys = packet.getIntArray(0xd7);
        int[] statsValues = packet.getIntArray(0xd8);

        // Game data only takes effect after a server choice (3) or a quick start (4); in any other
        // state the connection is closed.
        if (this.state == 3 || this.state == 4) {
          MainCanvas mainCanvas = getHost();
          mainCanvas.selectStage(resultCode, zoneId);

          if (statsKeys != null && statsValues != null) {
            // Pairs are read up to the shorter of the two arrays.
            for (int i = 0; i < statsKeys.length && i < statsValues.length; i++) {
              getDatabase().setPendingValue(statsKeys[i], statsValues[i]);
            }
          }

          HeroSprite hero = getPreferences();
          hero.playerName = packet.getString(0x4);
          hero.heroType = packet.getIntOrZero(0x6);
          // One field is one stat, by the numbers the level-up (1004) and change (1500) messages
          // use; 18-20 are the bonus parts that getTotalX/Y/Z add to power, defense and wisdom.
          hero.setLevel(packet.getIntOrZero(0x7));
          hero.setExp(packet.getIntOrZero(0x8));
          hero.setGold(packet.getIntOrZero(0x9));
          hero.setEnergy(packet.getIntOrZero(0xa));
          hero.setMaxExp(packet.getIntOrZero(0x16));
          hero.setHp(packet.getIntOrZero(0xb));
          hero.setMp(packet.getIntOrZero(0xc));
          hero.setPower(packet.getIntOrZero(0xd));
          hero.setDefense(packet.getIntOrZero(0xe));
          hero.setWisdom(packet.getIntOrZero(0xf));
          hero.setMaxHp(packet.getIntOrZero(0x10));
          hero.setMaxMp(packet.getIntOrZero(0x11));
          hero.setBonusX(packet.getIntOrZero(0x12));
          hero.setBonusY(packet.getIntOrZero(0x13));
          hero.setBonusZ(packet.getIntOrZero(0x14));
          hero.flag = packet.getIntOrZero(0x6e) != 0;
          hero.acceptTrades = packet.getIntOrZero(0xb6) != 0;
          hero.setCrime(packet.getIntOrZero(0x6d));
          hero.guild = packet.getString(0x8c);
          hero.title = packet.getString(0x8d);
          hero.wins = packet.getIntOrZero(0x90);
          hero.losses = packet.getIntOrZero(0x91);
          hero.autoReceiveChat = packet.getIntOrZero(0xa3) != 0;
          hero.mapLevel = packet.getIntOrZero(0xbd);
          hero.acceptCardSwap = packet.getIntOrZero(0xd4) != 0;
          hero.setMaxEnergy(packet.getIntOrZero(0xc9));
          hero.note = packet.getString(0xc3);
          hero.secret = packet.getIntOrZero(0xc4);

          AppState.pageIndex = packet.getIntOrZero(0xa4);
          AppState.pageCount = packet.getIntOrZero(0xa5);
          AppState.scrollOffset = packet.getIntOrZero(0xa6);
          AppState.maxItems = packet.getIntOrZero(0xa1);

          // Each byte record under 0x5f is parsed into an item and added, and compactItems runs
          // afterwards.
          byte[][] mapObjects = packet.getByteArrays(0x5f);

          if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
              hero.addItem(GraphicsUtil.parseRecord(mapObjects[i]));
            }
          }

          getPreferences().compactItems();

          int[] pickupIds = packet.getIntArray(0x95);
          int[] pickupSubIds = packet.getIntArray(0x96);

          // The first 100 slots are cleared, then refilled from the pickup pairs; ids outside the
          // array are skipped.
          for (int i = 0; i < 100; i++) {
            AppState.recentValues[i] = 0;
          }

          if (pickupIds != null && pickupSubIds != null) {
            for (int i = 0; i < pickupIds.length && i < pickupSubIds.length; i++) {
              int pickupId = pickupIds[i];
              if (pickupId >= 0 && pickupId < AppState.recentValues.length) {
                AppState.recentValues[pickupId] = pickupSubIds[i];
              }
            }
          }
        }

        if (this.state == 3 || this.state == 4) {
          // The wait screen, message queue and settings are cleared before the switch, so the map
          // starts without leftovers from the login.
          this.area.removeScreen(this.serverWaitMenu, false);
          MessageQueue.getInstance().clear();
          getSettings().clear();

          MapScene mapScene = new MapScene(mapId, rawPosition);
          this.area.requestSwitch(mapScene);
        } else {
          getNetwork().close();
        }
        break;
    }
  }

  /**
   * Key 6 closes an open dialog back to lastMenu and returns false; with no dialog open it returns
   * true. Any other key returns false.
   */
  public final boolean handleInput(boolean[] keys) {
    if (keys[6]) {
      this.area.resetKeyState();

      if (this.activeChild instanceof PagedText) {
        removeChild(this.activeChild);
        activateChild(this.lastMenu);
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Of the images, only logoImage is cleared; each wait dialog is reset before its reference is
   * dropped.
   */
  public final void reset() {
    this.logoImage = null;

    if (this.connectingMenu != null) {
      this.connectingMenu.reset();
      this.connectingMenu = null;
    }

    if (this.loginWaitMenu != null) {
      this.loginWaitMenu.reset();
      this.loginWaitMenu = null;
    }

    if (this.serverWaitMenu != null) {
      this.serverWaitMenu.reset();
      this.serverWaitMenu = null;
    }

    this.lastMenu = null;
    this.mainMenu = null;
    this.areaMenu = null;
    this.loggedInMenu = null;
    this.serverMenu = null;
  }
}
