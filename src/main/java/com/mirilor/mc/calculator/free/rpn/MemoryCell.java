/*
 * Holds a mutable, serializable name and value pair for a memory cell. Only classes in this
 * package can construct one, but anyone can change its name or value.
 */
package com.mirilor.mc.calculator.free.rpn;

import java.io.Serializable;

public class MemoryCell implements Serializable {
    private String name;
    private String value;

    MemoryCell(String name, String value) {
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
