/**
 * Named screen state; StateMachine calls leave on the old, enter on the new.
 */
public interface State {
    void enter ( );
    void leave ( );
    String getName ( );
}
