// Stand-in of the host platform (kd.bos.*): a button.
package kd.bos.form.control;

public class Button extends Control {
}
