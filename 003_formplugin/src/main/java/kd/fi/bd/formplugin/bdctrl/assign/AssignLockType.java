/*
 * Lock states; handle() treats a cached value named lock as held.
 */
package kd.fi.bd.formplugin.bdctrl.assign;

public enum AssignLockType {
    lock,
    unlock;
}
