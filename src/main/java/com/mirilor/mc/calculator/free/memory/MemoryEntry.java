/*
 * Holds a mutable name and result, both kept as strings; implementing Serializable lets entries be
 * written with Java object serialization.
 */
package com.mirilor.mc.calculator.free.memory;

import java.io.Serializable;

public class MemoryEntry implements Serializable {
    private String name;
    private String result;

    MemoryEntry(String name, String result) {
        this.name = name;
        this.result = result;
    }

    public String getName() {
        return name;
    }

    public String getResult() {
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
