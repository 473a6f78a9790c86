// Stand-in for outside code (finance extension library): the base of a custom flex filter plug-in (named in gl_flexplugin, made by reflection with no arguments).
package kd.bos.ext.fi.gl.flexplugin;

public abstract class AbstractCustomFlexFilter {

    public abstract FilterInfo getCustomFilter(FilterArgs args);
}
