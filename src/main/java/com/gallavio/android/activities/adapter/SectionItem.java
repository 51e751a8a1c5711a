package com.gallavio.android.activities.adapter;

/**
 * A list whose items fall into sections (e.g. the time frames of a timeline), shown while the
 * list is scrolled.
 */
public interface SectionItem {

    /**
     * A section of a list; its toString() is the text shown for it. Items of the same section
     * have equal sections.
     */
    interface Section {
    }

    /**
     * @return the section of the item at the position, or null if it has none
     */
    Section getItemSection(int position);
}
