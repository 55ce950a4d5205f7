/*
 * Keeps contact items in an ArrayList and narrows the Object-typed lookups and removals to
 * ContactModelItem. Each Object overload checks the type and forwards to a typed overload that
 * calls the ArrayList version, returning false or -1 for anything else.
 */
package com.zentarel.backup.restore.contacts.model;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public final class ContactModelClass extends ArrayList<ContactModelItem> {
    public boolean contains(ContactModelItem contactModelItem) {
        return super.contains(contactModelItem);
    }

    @Override
    public final boolean contains(Object o) {
        // A null argument fails instanceof, so this returns false even when the list holds a null
        // element.
        if (o instanceof ContactModelItem) {
            return contains((ContactModelItem) o);
        }
        return false;
    }

    public int indexOf(ContactModelItem contactModelItem) {
        return super.indexOf(contactModelItem);
    }

    @Override
    public final int indexOf(Object o) {
        if (o instanceof ContactModelItem) {
            return indexOf((ContactModelItem) o);
        }
        return -1;
    }

    public int lastIndexOf(ContactModelItem contactModelItem) {
        return super.lastIndexOf(contactModelItem);
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (o instanceof ContactModelItem) {
            return lastIndexOf((ContactModelItem) o);
        }
        return -1;
    }

    public boolean remove(ContactModelItem contactModelItem) {
        return super.remove(contactModelItem);
    }

    @Override
    public final boolean remove(Object o) {
        if (o instanceof ContactModelItem) {
            return remove((ContactModelItem) o);
        }
        return false;
    }

    @Override
    public final int size() {
        return getSize();
    }

    public int getSize() {
        return super.size();
    }

    @Override
    public final ContactModelItem remove(int i) {
        return removeAt(i);
    }

    public ContactModelItem removeAt(int i) {
        return super.remove(i);
    }
}
