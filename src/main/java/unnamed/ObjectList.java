package unnamed;

import java.util.Vector;

/**
 * Growable list of objects with a selection cursor and a visible window. The row shown on screen
 * is selected - first; DrawUtil.moveSelection keeps first &lt;= selected &lt;= lastVisible.
 */
public class ObjectList extends Vector {
	/** Index of the selected element. */
	public int selected;
	/** Index of the first visible row. */
	public int first;
	/** Index of the last visible row. */
	public int lastVisible;
	/** List mode; the menus reset it to 2 together with selected and first. */
	public int mode;
	/** Number of visible rows. */
	public int pageSize;

	/** Appends o (returns true; declared boolean to match java.util.Vector on Java SE). */
	public boolean add(Object o) {
		addElement(o);
		return true;
	}

	public void insert(Object o, int index) {
		insertElementAt(o, index);
	}

	public void removeAt(int index) {
		removeElementAt(index);
	}

	/** Removes the element by identity; true if it was found. */
	public boolean remove(Object o) {
		for (int i = 0; i < size(); i++) {
			if (elementAt(i) == o) {
				removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	public void swap(int a, int b) {
		Object o = elementAt(a);
		setElementAt(elementAt(b), a);
		setElementAt(o, b);
	}
}
