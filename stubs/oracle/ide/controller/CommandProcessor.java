// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Runs commands and keeps them for undo and redo. Commands run between beginTrans and endTrans
 * are undone and redone as one; abortTrans takes them back at once.
 */
public class CommandProcessor
{
    private static final CommandProcessor INSTANCE = new CommandProcessor();

    private final Deque<List<Command>> _undo = new ArrayDeque<List<Command>>();
    private final Deque<List<Command>> _redo = new ArrayDeque<List<Command>>();
    private List<Command> _transaction;
    private int _depth;

    public static CommandProcessor getInstance()
    {
        return INSTANCE;
    }

    /** Runs the command and, when it succeeds, keeps it for undo; answers its status. */
    public synchronized int invoke(Command command) throws Exception
    {
        int status = command.doit();
        if (status == Command.OK)
        {
            if (_transaction != null)
            {
                _transaction.add(command);
            }
            else
            {
                List<Command> step = new ArrayList<Command>();
                step.add(command);
                _undo.push(step);
            }
            _redo.clear();
        }
        return status;
    }

    public synchronized void beginTrans(String name)
    {
        if (_depth++ == 0)
        {
            _transaction = new ArrayList<Command>();
        }
    }

    public synchronized void endTrans()
    {
        if (_depth > 0 && --_depth == 0)
        {
            if (!_transaction.isEmpty())
            {
                _undo.push(_transaction);
                _redo.clear();
            }
            _transaction = null;
        }
    }

    /** Whether a transaction is open: commands run now are undone with it as one step. */
    public synchronized boolean isInTransaction()
    {
        return _depth > 0;
    }

    /** Whether the command is part of the step that undo (with redo true, redo) takes next. */
    public synchronized boolean isNextStep(Command command, boolean redo)
    {
        Deque<List<Command>> steps = redo ? _redo : _undo;
        return !steps.isEmpty() && steps.peek().contains(command);
    }

    public synchronized boolean canUndo()
    {
        return !_undo.isEmpty();
    }

    public synchronized boolean canRedo()
    {
        return !_redo.isEmpty();
    }

    /** Ends the transaction and takes back the commands run in it. */
    public synchronized void abortTrans()
    {
        if (_depth > 0 && --_depth == 0)
        {
            List<Command> step = _transaction;
            _transaction = null;
            undoStep(step);
        }
    }

    /** Takes back the last step. */
    public synchronized void undo() throws Exception
    {
        if (!_undo.isEmpty())
        {
            List<Command> step = _undo.pop();
            undoStep(step);
            _redo.push(step);
        }
    }

    /** Runs again the last step taken back. */
    public synchronized void redo() throws Exception
    {
        if (!_redo.isEmpty())
        {
            List<Command> step = _redo.pop();
            for (Command c : step)
            {
                c.doit();
            }
            _undo.push(step);
        }
    }

    private static void undoStep(List<Command> step)
    {
        for (int i = step.size() - 1; i >= 0; i--)
        {
            try
            {
                step.get(i).undo();
            }
            catch (Exception e)
            {
                // a command that cannot be taken back is left as it is
            }
        }
    }
}
