package unnamed;

/** Entry of Assets.units: an item shown in a battle list. */
public class ListItem {
	public int itemId;
}
