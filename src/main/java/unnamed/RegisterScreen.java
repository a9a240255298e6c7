/*
 * Runs a registration flow on top of LCDUI forms: an agreement page, a nickname and password form,
 * a role picker, and a network notice that is used when the screen is built with a login screen.
 * The step field chooses what showStep builds and what commandAction does with OK, and each
 * accepted OK advances the step. After the role is picked, the credentials and role are stored in
 * AppState and a network send starts behind a non-cancelable wait dialog. onEvent sends the login
 * packet and then records whether the server accepted the registration. handle, on code 100,
 * either saves the credentials and passes reconnection to the login screen or goes back to the
 * credentials step.
 */
package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * update must run before showStep, because the commands that every form attaches are created there
 * and are null until then.
 */
public final class RegisterScreen extends ComponentPanel implements CommandListener {
    private Form form = null;

    private Command backCommand = null;
    private Command okCommand = null;
    private Command agreeCommand = null;
    private Command refuseCommand = null;

    /**
     * Created in commandAction at step 2 and removed again in onEvent, whether the server replies
     * with success or failure.
     */
    private WaitDialog progressScreen = null;
    private TextField nicknameField = null;
    private TextField passwordField = null;
    private ChoiceGroup roleChoice = null;
    /**
     * Both arrays are rebuilt each time step 2 is shown. Even role indices get the first gender
     * label and odd indices get the second.
     */
    private String[] roleLabels, genderNames;

    /**
     * Ranges from 0 to 3 and selects the form in showStep and the OK handling in commandAction. It
     * only moves forward through commandAction, or is reset to 1 by handle after a failed
     * registration.
     */
    private int step = 0;
    /**
     * Set by onEvent from the server reply and read by handle to decide whether to save and log
     * in, or to return to the credentials form.
     */
    private boolean registerSucceeded = false;
    /**
     * Agreement shown at step 0, with one paragraph per entry and each entry ending in its own
     * line break.
     */
    private final String[] agreementLines = {
        "    作为知名的手机网络游戏之一，《大话嘻游》拥有完善的游戏机制和强壮的运行能力。为了各位用户能够更好的享受《大话嘻游》中的每个精彩时刻，您应该遵守以下守则：\n",
        "一、用户之间人人平等，这是我们对您提供服务的准则。我们努力使每个用户获得同等质量的服务，您也应该做到尊重其他用户的权利，不进行任何可能会侵害其他用户游戏质量的活动。\n",
        "二、为了使您在虚拟世界中拥有更多的朋友，请在游戏中注意言行举止，礼貌用语。对于散播反动、淫秽、煽动等性质内容的用户，大话嘻游管理小组在获得举报后将会采取禁言等管理措施。\n",
        "三、公平游戏是享受游戏的前提，正如每一个人都知道的，任何程序都存在BUG，虽然我们已经解决了所有已知的BUG，但是不能排除还有其他BUG存在的可能性。作为游戏用户，应该能够在发现BUG时主动向大话嘻游管理小组汇报。严禁利用任何BUG进行非正常性的获利，这些获利包括但不限于获得额外的经验值，道具物品等。一经发现，大话嘻游管理小组将有权利对该用户处以监禁处罚，甚至关闭帐户。\n",
        "四、目前游戏处于运营阶段，但游戏本身或程序还是不可避免的存在一定的不稳定因素。故可能会造成但不限于用户掉线、回档、服务器重启等事件，如出现上述或其他非可控制事件大话嘻游管理将不对用户作出任何补偿。\n",
        "五、于运营期间，为了能使用户更好的进行游戏，大话嘻游管理有权对服务器进行调整或关闭。有权对游戏数据进行修改、删除或复制，并包括用户的个人数据。\n",
        "六、用户应该自觉不参与以真实货币或者物品进行的虚拟货币或者物品的交易行为，我们将不对这一类交易中产生的任何问题进行支持或者保障。这些行为中同时包括以高额真实货币购买游戏帐户等。\n",
        "七、减少用户之间PK活动，虽然程序中允许进行PK行为，但任何恶意PK均将影响您在游戏中与他人正常的交流活动，友善待人能够让您获得更大的游戏乐趣。\n",
        "八、为了保证游戏公平性，大话嘻游管理将不会介入到任何用户之间的纠纷中去。\n",
        "九、每位用户均有请求游戏管理人员帮助的权利，但是，为了能够让更多的人获得帮助，每个用户应该自觉不与游戏管理人员闲聊。游戏管理人员有权利不回答与工作无关的其他话题\n",
        "十、每位用户均有监督游戏管理人员的权利，如果您发现游戏管理人员有任何违规行为，均可以通过电话或Email的形式进行举报，我们的纪律检查部门将会对该名游戏管理员进行检查及监督。\n",
        "十一、所有用户的个人数据包括帐号、密码等资料，已在内测结束时全部清除，请用户注意。\n",
        "十二、理解并且遵守青禾科技颁布的用户守则和服务承诺以及其他规定。\n",
        "附则：\n",
        "本条例的修正、发布、解释权归于青禾科技集团；用户使用本公司提供的在线游戏服务，即应当遵守本条例的规定；鼓励用户对本条例提出意见或建议。\n",
        "客服电话：12345678\n",
        "Email：service@qinghe.example\n",
        "青禾科技\n\n\n\n"
    };
    private LoginScreen2 loginScreen = null;

    public RegisterScreen() {
        super(212);
        step = 0;
    }

    /**
     * Starting at step 3 shows only the network notice; OK then resumes the given login screen, so
     * loginScreen must not be null.
     */
    public RegisterScreen(LoginScreen2 loginScreen) {
        super(212); 
        this.loginScreen = loginScreen;
        step = 3;
    }

    public final void update() {
        // The four commands share just two priority values, so OK and agree rank together, and
        // back and refuse rank together.
        okCommand = new Command("确定", Command.SCREEN, AppState.previousMode);
        backCommand = new Command("返回", Command.SCREEN, AppState.modeCount);
        agreeCommand = new Command("同意", Command.SCREEN, AppState.previousMode);
        refuseCommand = new Command("拒绝", Command.SCREEN, AppState.modeCount);
        showStep();
    }

    public final void showStep() {
        int i;
        String s;
        
        switch (step) {
            case 0:
                form = new Form("用户须知");
                // When paused, each paragraph becomes its own StringItem. Otherwise all paragraphs
                // are joined into one string and appended as a single item.
                if(AppState.paused)
                	for(i = 0; i < agreementLines.length; i++)
                		form.append(new StringItem(agreementLines[i], ""));
                else{
                	for(s = "", i = 0; i < agreementLines.length; i++)
                		s += agreementLines[i];
                	form.append(s);
                }
                form.addCommand(agreeCommand);
                form.addCommand(refuseCommand);
                form.setCommandListener(this);
                SanJie.getDisplay().setCurrent(form);
                break;
            case 1:
                // When visible, the current form is cleared and reused, so it keeps its listener
                // and stays on display. The agree and refuse commands are removed from it below. A
                // new form only has the OK and back commands added, so the remove calls do nothing
                // there.
                if (AppState.visible) {
                    form.setTitle("注册");
                    form.deleteAll();
                } else {
                    form = new Form("注册");
                }
                // The fields are prefilled from AppState, so the values entered earlier reappear
                // when handle sends the user back here after a failed registration.
                nicknameField = new TextField("昵称(最长四个汉字或八个英文字母)", AppState.userId, 8, TextField.ANY);
                passwordField = new TextField("密码(四至六位)", AppState.sessionKey, 6, TextField.PASSWORD | TextField.NUMERIC);

                form.append(nicknameField);
                form.append(passwordField);
                form.removeCommand(agreeCommand);
                form.removeCommand(refuseCommand);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                // A reused form is already current with this listener set, so only a newly created
                // form needs the listener and the display call.
                if (!AppState.visible) {
                    form.setCommandListener(this);
                    SanJie.getDisplay().setCurrent(form);
                }
                break;
            case 2:
                if (AppState.visible) {
                    form.setTitle("选择您的角色");
                    form.deleteAll();
                } else {
                    form = new Form("选择您的角色");
                }
                genderNames= new String[2];
                genderNames[0]="男";
                genderNames[1]="女";

                roleLabels = new String[6];
                roleLabels[0] = "至尊宝 (" + genderNames[0] + ")";
                roleLabels[1] = "紫霞 (" + genderNames[1] + ")";
                roleLabels[2] = "二郎神 (" + genderNames[0] + ")";
                roleLabels[3] = "小龙女 (" + genderNames[1] + ")";
                roleLabels[4] = "牛魔王 (" + genderNames[0] + ")";
                roleLabels[5] = "铁扇公主 (" + genderNames[1] + ")";
                roleChoice = new ChoiceGroup("选择您的角色", ChoiceGroup.EXCLUSIVE, roleLabels, null);
                // Reverses the mapping stored in commandAction. For example, lastIndex 1 and
                // selectedIndex 0 give 1*2-(0-1) = 3. A negative lastIndex means no earlier
                // choice, so the first role is selected.
                roleChoice.setSelectedIndex(AppState.lastIndex < 0 ? 0 : ((AppState.lastIndex * 2) - (AppState.selectedIndex - 1)), true);
                form.append(roleChoice);

                form.addCommand(okCommand);
                form.addCommand(backCommand);
                if (!AppState.visible) {
                    form.setCommandListener(this);
                    SanJie.getDisplay().setCurrent(form);
                }
                break;
            case 3:
                // Step 3 always builds a new form, whatever the visible flag is, and sets its
                // listener and display itself.
                form = new Form("连网提示");
                if(AppState.paused)
                	form.append(new StringItem("您将要进行的是多人在线的角色扮演类游戏《大话嘻游》，本游戏需要使用GPRS网络，请选择“移动梦网”或者“CMWAP”接入方式。", ""));
                else
                	form.append("您将要进行的是多人在线的角色扮演类游戏《大话嘻游》，本游戏需要使用GPRS网络，请选择“移动梦网”或者“CMWAP”接入方式。");
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                SanJie.getDisplay().setCurrent(form);
                break;
        }
    }

    public final void commandAction(Command c, Displayable s) {
        try {
            // Back and refuse leave from any step, removing this screen and returning to the
            // canvas.
            if (c == backCommand || c == refuseCommand) {
                area.removeScreen(this, true);
                area.setSkipKey(true);
                SanJie.getDisplay().setCurrent(area);
                return;
            }
            switch (step) {
                case 0:
                    step++;
                    showStep();
                    break;
                case 1:
                    // Invalid input returns without any message and leaves the form as it is. The
                    // nickname must weigh 1 to 8 in countChars units, and the trimmed password
                    // must be 4 to 6 characters long.
                    if (nicknameField.getString() == null || passwordField.getString() == null) {
                        return;
                    } else if (countChars(nicknameField.getString().trim()) > 8 || countChars(nicknameField.getString().trim()) < 1) {
                        return;
                    } else if (passwordField.getString().trim().length() < 4 || passwordField.getString().trim().length() > 6) {
                        return;
                    }
                    AppState.userId = nicknameField.getString().trim();
                    AppState.sessionKey = passwordField.getString().trim();
                    step++;
                    showStep();
                    break;
                case 2:
                    // Stores the index as pair and parity. Index 3 gives lastIndex 1 and
                    // selectedIndex 0, and index 2 gives lastIndex 1 and selectedIndex 1. onEvent
                    // uses these two values to name the role and to build the login packet.
                    AppState.lastIndex = roleChoice.getSelectedIndex() / 2;
                    AppState.selectedIndex = (roleChoice.getSelectedIndex() + 1) % 2;
                    // The dialog reports to this screen and cannot be cancelled. The canvas
                    // becomes current again before the dialog replaces this screen, so the wait is
                    // shown there while the send runs.
                    progressScreen = new WaitDialog("正在连接大话嘻游，请稍候…", null, this);
                    progressScreen.cancelable = false;
                    area.setSkipKey(true);
                    SanJie.getDisplay().setCurrent(area);
                    area.replaceScreen(progressScreen);
                    getNetwork().host = AppState.pendingAction;
                    getNetwork().startSending();
                    break;
                case 3:
                    // Reached only through the constructor that takes a login screen. The notice
                    // is closed and connection goes on through that screen.
                    area.removeScreen(this, true);
                    SanJie.getDisplay().setCurrent(area);
                    loginScreen.connectDefaultServer();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Characters above 0xFF count twice, so four CJK characters fill the eight-character limit
    private int countChars(String text) {
        // Counts each char once and adds one more for each char above 0xFF. For example, "ab" plus
        // two CJK characters gives 4+2 = 6. Four CJK characters give 8, which is the limit checked
        // in commandAction.
        int total = text.length();
        if (total == 0) {
            return 0;
        }
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) > 0xff) {
                ++total;
            }
        }
        return total;
    }

    public final void handle(Message message) {
        try {
            switch (message.code) {
                // Code -100 removes this screen and closes the connection without saving anything.
                case -100:
                    area.removeScreen(this, true);
                    getNetwork().close();
                    break;
                case 100:
                    if (registerSucceeded) {
                        area.removeScreen(this, true);
                        // On success the stored credentials are written again, and the two
                        // last-position entries are reset to -1.
                        getRoster().putString("RmsUserName", AppState.userId);
                        getRoster().putString("RmsPassword", AppState.sessionKey);
                        getRoster().putInt("RmsSaveInfo", 1);
                        getRoster().putInt("RmsLastCol", -1);
                        getRoster().putInt("RmsLastMapRow", -1);

                        // Only a screen with id 209 that casts to LoginScreen2 is used. If none is
                        // found, this screen has already been removed and nothing reconnects.
                        LoginScreen2 loginScreen = (LoginScreen2) area.findScreenById(209);
                        if (loginScreen != null) {
                            loginScreen.state = 2;
                            WaitDialog progressScreen = new WaitDialog("正在连接大话嘻游，请稍候…", null, loginScreen);
                            progressScreen.cancelable = false;
                            area.replaceScreen(progressScreen);
                            getNetwork().host = AppState.pendingAction;
                            getNetwork().startSending();
                        }
                    } else {
                        // After a failure the active child notice is removed and the credentials
                        // step is built again. A reused form skips the display call in showStep,
                        // so the listener and display are set here instead.
                        removeChild(activeChild);
                        step = 1;
                        showStep();
                        if (AppState.visible) {
                            form.setCommandListener(this);
                            SanJie.getDisplay().setCurrent(form);
                        }
                    }
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onEvent(PropertyTable table) {
        // The reply type is read from key 1 of the table. A missing key reads as zero and is
        // ignored, as is any code not listed here.
        switch (table.getIntOrZero(1)) {
            case 100: {
                // Code 100 sends the login packet with the nickname, password and the two role
                // values stored at step 2.
                getNetwork().send(PacketBuilder.buildLogin(AppState.userId, AppState.sessionKey, AppState.selectedIndex, AppState.lastIndex));
                break;
            }
            case 201: {
                registerSucceeded = true;
                area.removeScreen(progressScreen, true);
                getRoster().putString("RmsUserName", AppState.userId);
                getRoster().putString("RmsPassword", AppState.sessionKey);
                getRoster().putInt("RmsSaveInfo", 1);
                String rolename = "";
                // The pair index chooses among the three role pairs, and selectedIndex 0 picks the
                // odd-index role from the list. A lastIndex outside 0 to 2 leaves the role name
                // empty.
                switch (AppState.lastIndex) {
                    case 0: {
                        rolename = AppState.selectedIndex == 0 ? "紫霞" : "至尊宝";
                        break;
                    }
                    case 1: {
                        rolename = AppState.selectedIndex == 0 ? "小龙女" : "二郎神";
                        break;
                    }
                    case 2: {
                        rolename = AppState.selectedIndex == 0 ? "铁扇公主" : "牛魔王";
                        break;
                    }

                }
                String text = "您已经成功注册!\n\n您个人信息如下:\n昵称:"+ AppState.userId+ "\n密码:" + AppState.sessionKey + "\n角色:" + rolename + "\n请牢记以上信息。";
                PagedText noticeScreen = new PagedText(createBoxFromArray(LayoutTable.layoutAl), true, true);
                // The notice carries event code 100, the code on which handle continues using
                // registerSucceeded.
                noticeScreen.eventCode = 100;
                noticeScreen.setText(text);
                addAndActivate(noticeScreen);
                // The connection is closed after each result. A successful registration reconnects
                // later through the login screen in handle.
                getNetwork().close();
                break;
            }
            case 202: {
                registerSucceeded = false;
                area.removeScreen(progressScreen, true);
                PagedText noticeScreen = new PagedText(createBoxFromArray(LayoutTable.layoutAm), true, true);
                noticeScreen.eventCode = 100;
                // On failure the notice shows the server's text from key 96, and the credentials
                // are not saved.
                noticeScreen.setText(table.getString(96));
                addAndActivate(noticeScreen);
                getNetwork().close();
                break;
            }
        }
    }

}
