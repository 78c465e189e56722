package de.velnelix.print;

import de.velnelix.Temperature;

/** What the printer reports to a client: state, console text, temperatures, dialogs. */
public interface ConsoleIf {
    void updateState(int code, CharSequence detail, int percent);
    void updateState(int code, int detail, int percent);
    void setTemp(Temperature temp);
    void setPrinting(boolean onoff);
    void log(String who, String msg);
    void log(String who, String msg, ReceiveBuffer rb);
    /** @return index to connect to at once, or -1 when the client shows a chooser and calls connectTo(value) itself */
    int chooseDialog(String[] items, String[] values, int checkeditem);
    void showMessageDialog(String msg);
    void clearConsole();
    boolean hasWakeLock();
    void setWakeLock(boolean enable);
    void appendTextNoCR(CharSequence... msg);
    void appendText(CharSequence... msg);
}
