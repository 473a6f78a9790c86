// Stand-in of the host platform (kd.bos.*): the design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
