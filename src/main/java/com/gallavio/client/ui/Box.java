package com.gallavio.client.ui;

/**
 * Holds a platform object (e.g. a resource id or a view) behind a platform-neutral type.
 */
public class Box {

    private final Object content;

    public Box(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Box && (content == null ? ((Box) o).content == null : content.equals(((Box) o).content));
    }

    @Override
    public int hashCode() {
        return content != null ? content.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Box[" + content + "]";
    }
}
