/*
 * Maps the new, update and delete record operations to the string codes "1", "2" and "3".
 */
package kd.fi.bd.indexing.constant;

public enum CDCRecOperationTypeEnum {
    New("1"),
    Update("2"),
    Delete("3");

    String code;

    CDCRecOperationTypeEnum(String code){
        this.code = code;
    }

    public String getCode(){
        return code;
    }

}
