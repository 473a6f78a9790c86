/*
 * Declares an empty service class with no fields or methods.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

public class UnAssignService{

}
