// Stand-in of the host platform (kd.bos.*): the buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo, YesNoCancel
}
