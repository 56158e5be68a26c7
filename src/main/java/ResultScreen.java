/*
 * A form that asks for a player name for a known rank and score. Any command other than the OK and
 * dismiss commands reads the field, changes spaces to underscores and validates the result. If the
 * name is empty or holds a disallowed character, an error alert is shown that leads back to this
 * form. A valid name is stored through ScoreStore, the navigator shows the ranking, and the host
 * switches to the screen given at construction.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ResultScreen extends Form implements CommandListener {
    /**
     * Spaces typed in the name become this replacement, so "Ann Lee" is stored as "Ann_Lee", which
     * passes validation because '_' is allowed.
     */
    private char spaceChar;
    private char replacementChar;
    int score;
    int rank;
    GameScreen navigator;
    public static int maxNameLength;
    Displayable returnTo;
    Command okCommand;
    TextField nameField;
    Operation host;

    static {
        // Used as the TextField's maximum size, so a name can never be longer than 10 characters.
        maxNameLength = 10;
    }

    public ResultScreen(Displayable returnScreen, int rank, int score, GameScreen game, Operation app) {
        super("最高分");
        this.spaceChar = ' ';
        this.replacementChar = '_';
        // Only the error alerts carry this command. Choosing it, or the alert timing out, brings
        // back this form, and the typed text stays in the field.
        this.okCommand = new Command("确定", Command.OK, 1);
        this.returnTo = returnScreen;
        this.rank = rank;
        this.score = score;
        this.navigator = game;
        this.host = app;
        nameField = new TextField("输入名字", null, maxNameLength, TextField.ANY);
        append(nameField);
        append("请输入字母和数字。");
        // Any command other than okCommand and the alerts' dismiss, including this one, takes the
        // save path in commandAction.
        addCommand(new Command("继续", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Accepts ASCII digits and letters, six umlaut letters, '+', '-' and '_'. It returns true for
     * an empty string, which is why commandAction checks the length first. For example, "a-b!"
     * fails at '!'.
     */
    private boolean isValidName(String name) {
        for (int index = 0; index < name.length(); ++index) {
            char character = name.charAt(index);
            if ((character < '0' || character > '9') && (character < 'A' || character > 'Z') &&
                (character < 'a' || character > 'z') && character != 'Ä' && character != 'Ö' &&
                character != 'Ü' && character != 'ä' && character != 'ö' && character != 'ü' &&
                character != '+' && character != '-' && character != '_') {
                return false;
            }
        }
        return true;
    }

    public void commandAction(Command command, Displayable sourceDisplay) {
        // The alerts have this form as their listener. Their timeout or button arrives here, and
        // the handler must show the form itself.
        if (command == okCommand || command == Alert.DISMISS_COMMAND) {
            this.host.setScreen(this);
            return;
        }
        String playerName = nameField.getString();
        // Setting spaceChar to '\0' turns off the replacement.
        if (this.spaceChar != '\0') {
            playerName = playerName.replace(this.spaceChar, this.replacementChar);
        }
        if (playerName.length() == 0) {
            Alert alert = new Alert("\u540d\u5b57\u592a\u77ed\u4e86\uff01", "\u8bf7\u81f3\u5c11\u8f93\u5165\u4e00\u4e2a\u5b57\u7b26\u3002", null, AlertType.ERROR);
            alert.addCommand(this.okCommand);
            alert.setTimeout(3000);
            alert.setCommandListener(this);
            this.host.setScreen(alert);
            return;
        }
        if (!this.isValidName(playerName)) {
            Alert alert = new Alert("\u975e\u6cd5\u5b57\u7b26\uff01", "\u4f60\u8f93\u5165\u4e86\u975e\u6cd5\u5b57\u7b26\u3002\n\u8bf7\u8f93\u5165\u5b57\u6bcd\u548c\u6570\u5b57\u3002", null, AlertType.ERROR);
            alert.addCommand(this.okCommand);
            alert.setCommandListener(this);
            alert.setTimeout(3000);
            this.host.setScreen(alert);
            return;
        }
        // The name is saved before the ranking is shown, so the ranking view includes the new
        // entry.
        ScoreStore.setEntry(this.rank, this.score, playerName, true);
        this.navigator.showRanking();
        this.host.setScreen(this.returnTo);
    }
}
