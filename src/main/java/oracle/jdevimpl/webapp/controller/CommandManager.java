package oracle.jdevimpl.webapp.controller;

import java.awt.event.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

import oracle.jdevimpl.webapp.model.content.NamespaceManager;

import org.w3c.dom.Node;

/**
 * This class manages the command execution in the editor. To do this, it
 * maintains a set of command controllers, register command processing with
 * regard to the current XML tag context and fires command executions.
 * 
 * The class uses a set of commands controllers, that are all candidates to
 * process a requested Command execution. The first controller which result from
 * the handleCommand() call yields true will stop the execution chain.
 * 
 * The CommandManager defines several types of command registration:
 * <ul> 
 *  <li> The command can be registered globally, in which case it will always be resolved, whatever the XHTML context
 *      bound to the command execution.
 *  <li> The command can be registered for a given namespace, in which case it will be resolved only if the XHTML context has one of the
 *      namespaces of the registration.
 *  <li> The command can be registered for one or more (tagName, namespace) XHTML context pairs. If one of the context matches the current
 *      context, the registered command will be executed.
 * </ul>
 * 
 * The (tagName,namespace) registrations are resolved first, then the namespace and finally the global one.
 * 
 * This means that the overriding command registrations match in priority over more general ones.
 */
public class CommandManager {
  /**
   * The (tag, namespace) level is looked up first, then the namespace and then the global one;
   * each level may hold its own command for the same input.
   */
  private final boolean DEBUG_COMMANDS = false;

  /** Inputs (other than key strokes) that have at least one command mapped. */
  private Set _mMappedInputs = new HashSet();

  /** Commands defined globally - Map. Contains InputKey -> Command */
  private Map _mDefaultCommands = CreateMap();

  /** Commands defined for ns - Map. Contains NS -> Map (InputKey -> Command) */
  private Map _mNSCommandMaps = CreateMap();

  /** Commands defined for ns, tag - Map. Contains ns, tag -> Map (InputKey -> Command) */
  private Map _mNSTagCommandMaps = CreateMap();

  /** Global controller - Chained controller. */
  private CommandController _mUberController;

  /** Command controllers - Chained controller */
  private ArrayList _mCommandControllers = new ArrayList(2);

  /**
   * Commands associated with the current ns (no tag) - Map. Contains
   * InputKey -> Command
   */
  private transient Map _mCurrentNSCommands;

  /**
   * Commands associated with current ns, tag - Map. Contains InputKey ->
   * Command
   */
  private transient Map _mCurrentNSTagCommands;

  private transient String _mCurrentNS, _mCurrentTagName;

  private transient CommandContext _mCurrentCommandContext;

  private CommandContextProvider _mCommandContextProvider;

  /**
   * This registers a controller. The namespace and tag name are not used;
   * a controller already registered is not added again.
   */
  public void registerController(String ns, String tagName, CommandController commandController) {
    // Ignore re-registration
    if (_mCommandControllers.contains(commandController)) {
      return;
    }
    _mCommandControllers.add(commandController);
  }

  /**
   * Removes a controller
   */
  public void unregisterController(CommandController commandController) {
    _mCommandControllers.remove(commandController);
  }

  /**
   * This adds a primary controller to the list of already specified primary
   * controllers.
   */
  public void addPrimaryController(CommandController commandController) {
    addPrimaryController(commandController, false);
  }

  /**
   * This adds a primary controller to the list of already specified primary
   * controllers and optionnally adds it to the stack beginning (if priority
   * should be given)
   */
  public void addPrimaryController(CommandController commandController, boolean priority) {
    // Adding the current head again is ignored, so the head is never chained to itself.
    if (commandController == _mUberController) {
      return;
    }
    if (!priority) {
      // A controller added without priority goes after the existing chain; the head may still be
      // null here.
      _mUberController = ChainedCommandController.chainController(_mUberController, commandController);
    } else {
      if (_mUberController == null) {
        // With no chain yet, the priority controller becomes the head on its own.
        _mUberController = commandController;
      } else {
        // With priority the new controller is put in front of the chain, so it is asked before the
        // earlier ones.
        _mUberController = ChainedCommandController.chainController(commandController, _mUberController);
      }
    }
  }

  /**
   * Removes the completely specified command controller.
   */
  public void removePrimaryController(CommandController commandController) {
    if (_mUberController == null) {
      return;
    }
    // If the given controller is the head, the head is cleared as a whole; otherwise it is only
    // unchained from the current chain.
    if (_mUberController == commandController) {
      _mUberController = null;
    } else {
      _mUberController = ChainedCommandController.unchainController(_mUberController, commandController);
    }
  }

  /**
   * This maps a KeyStroke to a command for the given namespace and tag. It
   * records the command, marks the input as mapped and adds a mapping entry
   * of the key stroke to the command.
   */
  public Command mapCommand(Command command, String ns, String tag, KeyStroke commandInputKey) {
    // Both overloads return the command actually bound. If a command is already mapped for this
    // input in this context, that earlier command is returned and the new one is not stored.
    return mapNSTagCommand(command, ns, tag, commandInputKey);
  }

  /**
   * This maps an HTMLEvent to a command for the given namespace and tag. It
   * records the command, marks the input as mapped and adds a mapping entry
   * of the event to the command.
   */
  public Command mapCommand(Command command, String ns, String tag, HTMLEvent event) {
    return mapNSTagCommand(command, ns, tag, event);
  }

  /**
   * This maps the command, with KeyStroke input, to all Html namespaces. It
   * uses tagName = null to perform a namespace-wide registration
   */
  public Command mapHtmlCommand(Command command, String tagName, KeyStroke commandInputKey) {
    // Returns the command bound in the last Html namespace iterated. With no Html namespaces
    // nothing is mapped and the given command comes back.
    return mapHtmlNSTagCommand(command, tagName, commandInputKey);
  }

  /**
   * This maps the command, with HTMLEvent input, to all Html namespaces. It
   * uses tagName = null to perform a namespace-wide registration
   */
  public Command mapHtmlCommand(Command command, String tagName, HTMLEvent event) {
    return mapHtmlNSTagCommand(command, tagName, event);
  }

  /**
   * Process a html event by graspping the input key and by smartly executing
   * the command or propagating the key
   ** @return <b>true</b> if the input has been handled and therefore must NOT
   * be propagated, <b>false</b> otherwise *
   */
  public boolean processHTMLEvent(HTMLEvent event) {
    return processInput(event);
  }

  /**
   * Returns the default KeyStroke-based command. If this command is specified,
   * any non trapped TEXT entry will be passed over to handleCommand(command) as
   * a KeyStroke
   */
  public Command getDefaultKeyStrokeCommand() {
    return CommandConstants.KEY_TYPED_CMD;
  }

  /**
   * Process a command key stroke by graspping the input key and by smartly
   * executing the command
   ** @return <b>true</b> if the input has been handled and therefore must NOT
   * be propagated, <b>false</b> otherwise *
   */
  public boolean processKeyStroke(KeyStroke commandKS) {
    return processInput(commandKS);
  }

  /**
   * Returns the current node associated with the current KeyStroke/Gesture.
   * This is used to return the node to the controllers associated to this event.
   */
  public org.w3c.dom.Node getCurrentContextNode(boolean callerChained) {
    if (_mCommandContextProvider != null) {
      return _mCommandContextProvider.getCurrentContextNode(callerChained);
    }
    return null;
  }

  /**
   * Returns the list of all commands registered for the given namespace/tag
   * registration context. If the namespace is not specified, tagName will be
   * ignored.
   */
  public Iterator getCommands(String ns, String tag) {
    // A tag without a namespace falls through to the global map. Null is returned when nothing is
    // registered for the pair or the namespace.
    Map commandMap = null;
    // 1. Perform (nameSpace, tagName) lookup registrations
    if (tag != null && ns != null) {
      commandMap = findNSTagCommandMap(ns, tag);
    }
    // 2. Perform namespace lookup
    else if (ns != null) {
      commandMap = findNSCommandMap(ns);
    }
    // 3. Perform default (global)
    else {
      commandMap = _mDefaultCommands;
    }
    if (commandMap != null) {
      return commandMap.values().iterator();
    }
    return null;
  }

  /**
   * Sets the command context provider in order to get the CommandContext and
   * the Node when required, for instance when an action trapping an Action is
   * performed or when a node is requested for a command controller
   */
  public void setCommandContenxtProvider(CommandContextProvider commandContextProvider) {
    _mCommandContextProvider = commandContextProvider;
  }

  /**
   * This function processes all InputKeys, either KeyStroke or HTMLEvent and
   * return true if processing was done - According to the multi-level command
   * registration, this calls for:
   * 1. Command lookup across levels
   * 2. Command execution for all `command chains'
   */
  private boolean processInput(Object inputKey) {
    // Key strokes are always processed, other inputs only if previously mapped
    if (!needProcessing(inputKey)) {
      // Unmapped inputs that are not key strokes return false, so the caller lets them propagate.
      return false;
    }
    boolean firstContext = true;
    CommandController commandController = _mUberController;
    // Walks up from the context node: the first pass asks for the node itself, later passes for
    // its parent (chained), until the provider yields null.
    while (updateCurrentNSTag(firstContext)) {
      Command[] cmds = findCommand(inputKey);
      if (cmds != null) {
        // Important: get the command context once for all if the context provider is available
        if (_mCommandContextProvider != null) {
          // The context is built only when a command was found, and then once for all controllers
          // at this level.
          _mCurrentCommandContext = _mCommandContextProvider.getCurrentCommandContext();
        } else {
          _mCurrentCommandContext = null;
        }
        // Controller dispatches the event to the command
        if (handleCommands(cmds, commandController) == true) {
          return true;
        }
      }
      // If we arrive here, it means the command was not handled or there is none
      firstContext = false;
    }
    return false;
  }

  /**
   * Tells if this input must be maintained in the chain
   ** @return Returns false if the input is obviously not registered in the set of know ones *
   */
  private boolean needProcessing(Object inputKey) {
    // Key strokes always pass, because a typed key with no binding can still get the default
    // typed-key command.
    return (inputKey instanceof KeyStroke) || _mMappedInputs.contains(inputKey);
  }

  /**
   * Sets the mapped input to keep it in the whole keystroke propagation process
   */
  private void addMappedInput(Object inputKey) {
    _mMappedInputs.add(inputKey);
  }

  /**
   * Updates the command bindings associated to the current node tag name and
   * namespace. Returns true if there is a node to lookup bindings for, and
   * false if not (no more node to lookup bindings)
   ** @return Whether there is at least another node to lookup bindings for *
   */
  private boolean updateCurrentNSTag(boolean firstTry) {
    // Cleared so a context from the previous level is never reused for this one.
    _mCurrentCommandContext = null;
    org.w3c.dom.Node baseNode = getCurrentContextNode(!firstTry);
    // No more node to check -
    if (baseNode == null) {
      return false;
    }
    String newNS = baseNode.getNamespaceURI();
    String newTN = baseNode.getLocalName();

    boolean tagChanged = false, nsChanged = false;

    // Check the changes in namespace/tagName
    if (newTN != null) {
      // Tag names are compared case-sensitively here, while GetKey lowercases them, so a case-only
      // change still triggers a lookup with the same key.
      if (_mCurrentTagName == null || newTN.compareTo(_mCurrentTagName) != 0) {
        tagChanged = true;
      }
    } else if (_mCurrentTagName != null) {
      tagChanged = true;
    }

    if (newNS != null) {
      if (_mCurrentNS == null || newNS.compareTo(_mCurrentNS) != 0) {
        nsChanged = true;
      }
    } else if (_mCurrentNS != null) {
      nsChanged = true;
    }
    _mCurrentNS = newNS;
    _mCurrentTagName = newTN;

    // Update command list : a namespace change refreshes both maps,
    // a tag change only the namespace/tag map
    if (nsChanged) {
      // A namespace change reloads both maps, a tag change only the pair map. If neither changed,
      // the cached maps are reused while climbing.
      _mCurrentNSCommands = findNSCommandMap(_mCurrentNS);
      _mCurrentNSTagCommands = findNSTagCommandMap(_mCurrentNS, _mCurrentTagName);
    } else if (tagChanged) {
      _mCurrentNSTagCommands = findNSTagCommandMap(_mCurrentNS, _mCurrentTagName);
    }

    return true;
  }

  /**
   * Returns the local commands for specified input: the one specific to
   * tagName and namespace, the one of the namespace and the global one, in
   * this order of priority. Missing entries are null.
   */
  private Command[] findCommand(Object inputKey) {
    // Slot order is priority: 0 for the (namespace, tag) command, 1 for the namespace one, 2 for
    // the global one. Any slot may stay null.
    Command[] cmd = new Command[3];
    // 1. Perform (nameSpace, tagName) lookup
    // Common case, probably suffice
    if (_mCurrentNSTagCommands != null) {
      cmd[0] = (Command) _mCurrentNSTagCommands.get(inputKey);
    }

    // 2. Perform namespace lookup
    if (_mCurrentNSCommands != null) {
      cmd[1] = (Command) _mCurrentNSCommands.get(inputKey);
    }

    // 3. Perform default (global) commands dispatch
    cmd[2] = (Command) _mDefaultCommands.get(inputKey);

    // Perform default key stroke command
    if ((cmd[2] == null) && (inputKey instanceof KeyStroke)) {
      KeyStroke ks = (KeyStroke) inputKey;
      if (ks.getKeyEventType() == KeyEvent.KEY_TYPED) {
        cmd[2] = getDefaultKeyStrokeCommand();
      }
    }

    return cmd;
  }

  private boolean handleCommands(Command[] cmds, CommandController commandController) {
    // 4. If there is a local command, dispatch to the primary controller
    //  Dispatching to general controllers later
    // Process uber controller (if there) before commands are analyzed and
    // dispatched to the various command controllers
    if (commandController != null) {
      // The primary chain gets all three slots before any registered controller; a non-null result
      // stops the dispatch.
      Command chainedCommand = ChainedCommandController.handleCommands(cmds, _mCurrentCommandContext, commandController);
      // Controller handled it, stop dispatching now
      if (chainedCommand != null) {
        return true;
      }
    }
    // 5. Dispatch the command to the general controllers (if these cases were not handled yet)
    for (int cI = 0; cI < cmds.length; cI++) {
      if (cmds[cI] == null) {
        continue;
      }
      int controllerNb = _mCommandControllers.size();
      for (int pI = 0; pI < controllerNb; pI++) {
        CommandController commandController2 = (CommandController) _mCommandControllers.get(pI);
        if (commandController2.handleCommand(cmds[cI], _mCurrentCommandContext)) {
          return true;
        }
      }
    }
    return false;
  }

  // //////////////////////////////////// Command Registry
  // ///////////////////////////////////
  /**
   * Maps the given command for specified key in all Html namespaces. This
   * provides a fast model for commands registering for all Html namespaces
   */
  private Command mapHtmlNSTagCommand(Command command, String tagName, Object inputKey) {
    // The same command is registered separately in every Html namespace.
    NamespaceManager nsManager = NamespaceManager.getInstance();
    Iterator namespacesIterator = nsManager.getHtmlNamespaces().iterator();
    String currentNS = null;
    Command realCommand = command;

    while (namespacesIterator.hasNext()) {
      currentNS = (String) namespacesIterator.next();
      realCommand = mapNSTagCommand(command, currentNS, tagName, inputKey);
    }

    return realCommand;
  }

  /**
   * This performs the (namespace,tag) command registration for the command. It
   * calls mapNSCommand if tagName is null.
   */
  private Command mapNSTagCommand(Command command, String ns, String tagName, Object inputKey) {
    // These run even when the input already has a command in this context, so the input stays
    // mapped either way.
    addCommand(ns, tagName, command);
    addMappedInput(inputKey);
    // If no tag specified, register at the namespace level
    if (tagName == null) {
      // A null tag registers at namespace level; if the namespace is null too, the command goes to
      // the global map.
      return mapNSCommand(command, ns, inputKey);
    }
    // Else register a new command for namespace, tag

    Object nsTagKey = GetKey(ns, tagName);
    Map commandMap = (Map) _mNSTagCommandMaps.get(nsTagKey);
    Command realCommand = command;
    if (commandMap == null) {
      commandMap = CreateMap();
      _mNSTagCommandMaps.put(nsTagKey, commandMap);
    }

    realCommand = (Command) commandMap.get(inputKey);
    // Register new command only if no exist
    if (realCommand == null) {
      commandMap.put(inputKey, command);
      realCommand = command;
    }

    return realCommand;
  }

  /**
   * This performs the namespace command registration, or the default one if
   * the namespace is null
   */
  private Command mapNSCommand(Command command, String ns, Object inputKey) {
    if (ns == null) {
      return mapDefaultCommand(command, inputKey);
    }
    Command realCommand = command;

    // Namespace maps are keyed by the exact namespace string, with no case folding.
    Map commandMap = (Map) _mNSCommandMaps.get(ns);
    // Create new command map for input -> Command
    if (commandMap == null) {
      commandMap = CreateMap();
      _mNSCommandMaps.put(ns, commandMap);
    }

    realCommand = (Command) commandMap.get(inputKey);
    // If command does not exist, map it into the command map
    if (realCommand == null) {
      commandMap.put(inputKey, command);
      realCommand = command;
    }

    return realCommand;
  }

  /**
   * This perform the default command registration.  *
   */
  private Command mapDefaultCommand(Command command, Object inputKey) {
    Command realCommand = (Command) _mDefaultCommands.get(inputKey);
    // If command does not exist, map it into the command map
    // Normal to have several time the same command for
    // different key stroke
    if (realCommand == null) {
      _mDefaultCommands.put(inputKey, command);
      realCommand = command;
    }

    return realCommand;
  }

  /**
   * This function find the namespace/tag command map *
   */
  private Map findNSTagCommandMap(String ns, String tagName) {
    // Uses the same key construction as registration, so lookups ignore the case of the tag name.
    Object nsTagKey = GetKey(ns, tagName);
    Map commandMap = (Map) _mNSTagCommandMaps.get(nsTagKey);
    return commandMap;
  }

  /**
   * This function find the namespace command map for specified namespace *
   */
  private Map findNSCommandMap(String ns) {
    Map commandMap = (Map) _mNSCommandMaps.get(ns);
    return commandMap;
  }

  private void addCommand(String ns, String tag, Command command) {
    if (ns == null) {
      // Nulls become empty strings, e.g. ns null and tag "p" give an entry starting with "#p#".
      ns = "";
    }
    if (tag == null) {
      tag = "";
    }
    if (_mCommands.add(ns + "#" + tag + "#" + command) == false) ;
    // Already defined
  }

  /** Registered commands as ns#tag#command entries. */
  private Set _mCommands = new HashSet();

  private static final Object GetKey(String nsURI, String tag) {
    if (tag != null) {
      tag = tag.toLowerCase();
    }
    return nsURI + "#" + tag;
  }

  /** Creates the maps used for the command lookups. */
  private static final Map CreateMap() {
    // All lookup maps are created here, so they all share one Map implementation.
    return new HashMap();
  }

}
