// Stand-in of the host platform (kd.bos.*): what a confirmation is about.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
