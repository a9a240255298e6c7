/*
 * Shows an LCDUI form for a nickname, a password and a "记住密码" choice, prefilled from AppState if a
 * user id is set and otherwise from the RmsStore. On "确定" with both fields filled, it saves the
 * credentials according to the choice, switches back to the canvas with a connecting WaitDialog,
 * and starts the network. "返回" returns to the canvas, and message -100 closes the network and
 * removes the screen. update must run before commandAction, because it creates the fields, the
 * commands and recordStore.
 */
package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends ComponentPanel
  implements CommandListener
{
  private Form loginForm;
  private TextField nameField;
  private TextField passwordField;
  private ChoiceGroup rememberChoice;
  private Command backCommand;
  private Command okCommand;
  private WaitDialog connectingAlert;
  private RmsStore recordStore;

  private String[] rememberOptions;

  public LoginScreen()
  {
    super(210);
    loginForm = null;
    nameField = null;
    passwordField = null;
    rememberChoice = null;
    backCommand = null;
    okCommand = null;
    connectingAlert = null;
    recordStore = null;
  }

  public final void update()
  {
    recordStore = getRoster();

    // The connecting dialog cannot be dismissed by the user.
    connectingAlert = new WaitDialog("正在连接大话嘻游，请稍候…", null, area.findScreenById(209));

    connectingAlert.cancelable = false;
    rememberOptions = new String[2];
    rememberOptions[0] = "是";
    rememberOptions[1] = "否";

    loginForm = new Form("输入帐号");
    String name = "";
    String password = "";

    // A user id already in AppState wins over stored values, and a stored password is read only
    // when a stored name exists.
    if ((AppState.userId == null) || (AppState.userId.trim().length() == 0))
    {
      if ((recordStore.getString("RmsUserName") != null) && (recordStore.getString("RmsUserName").trim().length() > 0))
      {
        name = recordStore.getString("RmsUserName");
        if ((recordStore.getString("RmsPassword") != null) && (recordStore.getString("RmsPassword").trim().length() > 0))
        {
          password = recordStore.getString("RmsPassword");
        }
      }
    }
    else {
      name = AppState.userId;
      password = AppState.sessionKey;
    }

    String initialPassword = "";
    // Type 1 is Choice.EXCLUSIVE; index 0 is "是" and index 1 is "否".
    rememberChoice = new ChoiceGroup("记住密码", 1, rememberOptions, null);
    // The password field is prefilled only when RmsSaveInfo is nonzero. A name known with 0 is the
    // user's earlier choice not to remember the password, and '否' is preselected again.
    if (recordStore.getInt("RmsSaveInfo") == 0)
    {
      // With RmsSaveInfo 0 and no known name, as on a first run, index 0 ("是") is preselected.
      rememberChoice.setSelectedIndex(name.length() > 0 ? 1 : 0, true);
    } else {
      initialPassword = password;
    }
    nameField = new TextField("昵称", name, 8, 0);

    // 65538 is TextField.PASSWORD combined with NUMERIC, so the password is masked and limited to
    // 6 digits.
    passwordField = new TextField("密码", initialPassword, 6, 65538);

    okCommand = new Command("确定", 1, AppState.previousMode);

    backCommand = new Command("返回", 1, AppState.modeCount);

    loginForm.append(nameField);
    loginForm.append(passwordField);
    loginForm.append(rememberChoice);

    loginForm.addCommand(okCommand);
    loginForm.addCommand(backCommand);
    loginForm.setCommandListener(this);
    SanJie.getDisplay().setCurrent(loginForm);
  }

  public final void commandAction(Command command, Displayable displayable) {
    try {
      // Commands are told apart by label, so the labels here must match those given above.
      if (command.getLabel().equals("返回")) {
        area.queueRemoval(this);

        area.setSkipKey(true);

        SanJie.getDisplay().setCurrent(area);
        if (AppState.visible)
          loginForm.deleteAll();
        loginForm = null;
      } else if (command.getLabel().equals("确定")) {
        // If either field is blank, nothing happens and the form stays shown.
        if ((nameField.getString() != null) && (!nameField.getString().trim().equals("")) && (passwordField.getString() != null) && (!passwordField.getString().trim().equals("")))
        {
          AppState.userId = nameField.getString().trim();
          AppState.sessionKey = passwordField.getString().trim();
          // another user logs in: forget the last map position
          if ((recordStore.getString("RmsUserName") != null) && (!recordStore.getString("RmsUserName").equals(AppState.userId)))
          {
            // The saved position is cleared only when a stored name exists and differs from the
            // new one.
            recordStore.putInt("RmsLastCol", -1);
            recordStore.putInt("RmsLastMapRow", -1);
          }
          if (rememberChoice.getSelectedIndex() == 0) {
            recordStore.putString("RmsUserName", AppState.userId);

            recordStore.putString("RmsPassword", AppState.sessionKey);

            recordStore.putInt("RmsSaveInfo", 1);
          } else if (rememberChoice.getSelectedIndex() == 1) {
            // With "否", the name is still saved, but the password is saved empty and the flag is
            // set to 0, which update reads to leave the password blank.
            recordStore.putString("RmsUserName", AppState.userId);

            recordStore.putString("RmsPassword", "");

            recordStore.putInt("RmsSaveInfo", 0); }
          area.setSkipKey(true);
          SanJie.getDisplay().setCurrent(area);

          area.replaceScreen(connectingAlert);
          if (AppState.visible)
            loginForm.deleteAll();
          loginForm = null;

          // The host is set before sending starts.
          getNetwork().host = AppState.pendingAction;
          getNetwork().startSending();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void handle(Message message) {
    try {
      if (message.code == -100) {
        getNetwork().close();

        area.queueRemoval(this);

        SanJie.getDisplay().setCurrent(area);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void onEvent(PropertyTable packet)
  {
  }
}
