package oracle.jdevimpl.webapp.controller;

import java.util.Iterator;

import oracle.javatools.util.WeakCache;

/**
 * <code>CommandFactory</code> to create new commands.
 */
public class CommandFactory
{

    /**
     * Retrieves an already existing (cached) command identified by the given
     * name, or creates one on-the-fly and returns it.
     * 
     * @param p_CommandName
     *          the name of the command to be retrieved/created.
     * 
     * @return the command with the given name.
     */
    public static Command GetCommand(String p_CommandName)
    {
        Command command = FindCommand(p_CommandName);
        if (command == null)
        {
            command = createCommand(p_CommandName);
        }
        return command;
    }

    /**
     * Tries to find a command with the given name, but does not create the
     * command if does not exist!
     * 
     * @param p_CommandName
     *          the name of the command to find.
     *          
     * @return the command, or <code>null</code> if no such command has been
     *          found. 
     */
    public static Command FindCommand(String p_CommandName)
    {
        // The cache holds commands weakly, so a command nobody still references can disappear; a
        // later GetCommand then creates it again with a new id.
        Command command = (Command) _sCommands.get(p_CommandName);

        return command;
    }

    /**
     * Tries to find a command with the given commandId, but does not create the
     * command if does not exist!
     * 
     * @param p_CommandId
     *          the id of the command to find.
     *          
     * @return the command, or <code>null</code> if no such command has been
     *          found. 
     */
    public static Command FindCommand(int p_CommandId)
    {
        // A linear scan over the cache; if two commands share an id, whichever the iterator
        // reaches first is returned.
        for (Iterator iter = _sCommands.iterator(); iter.hasNext();)
        {
            Command command = (Command) iter.next();
            if (command.getId() == p_CommandId)
            {
                return command;
            }
        }

        return null;
    }

    /**
     * Creates a new command with the given name and the next free id, and
     * caches it.
     * 
     * @param p_CommandName
     *          the name of the command to be created
     * 
     * @return the newly created command.
     */
    private static Command createCommand(String p_CommandName)
    {
        // Ids are allocated without synchronization; concurrent first-time requests could race on
        // the counter or create two commands for one name.
        Command command = new Command(p_CommandName, ++_sLastCommandId);

        CacheCommand(command);

        return command;
    }

    /**
     * This method allows to create commands with a predefined commandId. This method than is used to create all the 
     * predefined viewEngine commands.
     *
     * Creates a new command with the given name and id, and caches it.
     * 
     * @param p_CommandName
     *          the name of the command to be created
     * 
     * @return the newly created command.
     */
    static Command CreateCommand(String p_CommandName, int p_CommandId)
    {
        Command command = new Command(p_CommandName, p_CommandId);

        CacheCommand(command);

        return command;
    }

    /**
     * Caches the given command for further requests of the same command.
     * 
     * @param p_Command the command to be cached.
     */
    private static void CacheCommand(Command p_Command)
    {
        // A later command with the same name replaces the earlier cache entry.
        _sCommands.put(p_Command.getName(), p_Command);
    }

    /**
     * Starts at the last predefined id, so the first dynamic command gets LAST_PREDIFINED_CMD_ID +
     * 1, which is 9.
     */
    private static int _sLastCommandId    = CommandConstants.LAST_PREDIFINED_CMD_ID;

    private static WeakCache _sCommands = new WeakCache();
}
