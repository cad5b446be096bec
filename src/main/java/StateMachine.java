import java.util.Vector;

/**
* Initializes the various states used to switch between the primary screens.
*/
public class StateMachine {
    public Vector states = new Vector();
    int currentIndex;

    public StateMachine(){
        initStates();
    }

    /** Attempts to activate the state by name. */
    public final boolean setState(String name){
        int index = indexOf(name);

        if(index != -1)
            return activate(index);

        // An unknown name throws instead of returning false; activate always returns true.
        throw new RuntimeException("StateMachine::setState() : Unable to switch to state " + name + "!");
    }

    /** Attempts to activate the state by index in the vector. */
    public final boolean activate(int stateIndex) {
        State newState = (State) states.elementAt(stateIndex);

        // The old state leaves before the new one enters; activating the current state runs
        // leave() and then enter() on it.
        if(currentIndex != -1){
            // leave current state
            ((State)states.elementAt(currentIndex)).leave();
        }

        currentIndex = stateIndex;
        newState.enter();
        return true;
    }

    /** Retrieves a state instance by name. */
    public final State getState(String name){
        int index = indexOf(name);

        if (index != -1)
            return (State) states.elementAt(index);

        return null;
    }

    /** Creates the different states. */
    private void initStates(){
        states.addElement(new HighScoreScreen());
        states.addElement(new Level(1));
        // -1 means no state is active, so the first activate calls no leave().
        currentIndex = -1;
    }

    /** Traverses the states list to find its index. */
    private int indexOf(String name) {
        for (int i = 0; i < states.size(); i++) {
            // If names are duplicated, the first one added wins.
            if (((State)states.elementAt(i)).getName().equals(name))
                return i;
        }

        return -1;
    }
}
