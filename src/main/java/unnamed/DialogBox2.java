package unnamed;

/** Modal text of the scripted-scene screen (GameCanvas field sceneBox): shown until confirmed. */
public class DialogBox2 extends DialogBox {
	/** Steps and draws the box (see update); true once it is closed. */
	public boolean isDone() {
		return update();
	}
}
