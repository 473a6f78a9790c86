// Stand-in of the host platform (kd.bos.*): the button a user pressed in a confirmation box (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
