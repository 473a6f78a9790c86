package kd.fi.bd.formplugin.bdctrl.assign;

/**
 * A step in the assign chain of one org: setNextAssigner links the following step and returns it,
 * so a chain can be written in one expression; assign runs this step and then the next.
 */
public interface IAccountAssign {

    IAccountAssign setNextAssigner(IAccountAssign next);

    void assign(AccountAssignEvent event) throws Exception;
}
