// Stand-in of the host platform (kd.bos.*): kinds of value formats.
package kd.bos.entity.format;

public enum FormatTypes {

    Date
}
