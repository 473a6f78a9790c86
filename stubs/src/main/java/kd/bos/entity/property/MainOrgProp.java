// Stand-in of the host platform (kd.bos.*): the main org reference of a bill or base data.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
