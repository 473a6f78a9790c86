/*
 * Schema for the bos_org entity; it declares no props of its own.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * 组织
 */
public class OrgSchema extends BaseDataSchema {

    public OrgSchema() {
        super("bos_org");
    }
}
