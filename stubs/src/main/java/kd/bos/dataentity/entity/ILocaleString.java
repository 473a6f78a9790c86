// Stand-in of the host platform (kd.bos.*): a text in several languages (language -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();

    void setDefaultItem(String value);
}
