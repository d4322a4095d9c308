/*
 * Holds an Enum constant fixed at construction and a settable value that stays null until setValue
 * is called.
 */
package cn.cydevex;

public class EnumValue {
    private Enum type;
    private Object value;

    public EnumValue(Enum type){
        this.type = type;
    }

    public Enum getType(){
        return type;
    }

    public Object getValue(){
        return value;
    }

    public void setValue(Object value){
        this.value = value;
    }

}
