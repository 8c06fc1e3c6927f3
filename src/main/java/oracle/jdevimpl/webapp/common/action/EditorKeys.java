package oracle.jdevimpl.webapp.common.action;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.controller.IdeAction;
import oracle.ide.keyboard.KeyStrokeMap;
import oracle.ide.keyboard.MultiInputMap;
import oracle.ide.util.ArrayResourceBundle;

/**
 * Creates the visual editor's IDE actions and holds their key bindings. The bindings map key
 * strokes to command names; the editor's input map is built from them, and the IDE action map
 * (keyed by the same names) runs the actions.
 */
public final class EditorKeys
{
  private EditorKeys()
  {
  }

  /**
   * The action of the command, with the label alone.
   */
  public static IdeAction getAction(int cmdId, String label)
  {
    return getAction(cmdId, label, null, null, -1, null, true, null, null);
  }

  /**
   * The action of the command, with the label and the icon at an index of a bundle.
   */
  public static IdeAction getAction(int cmdId, String label, ArrayResourceBundle bundle,
                                    int iconKey)
  {
    return getAction(cmdId, label, null, bundle, iconKey, null, true, null, null);
  }

  /**
   * The shared action of the command, made on first request.
   * @param cmdId the command id
   * @param label the label; an ampersand marks the mnemonic and is taken out
   * @param mnemonic the mnemonic key code, or null for the letter the label marks
   * @param bundle the bundle holding the icon, or null
   * @param iconKey the index of the icon in the bundle, or -1 for none
   * @param data the action's data, or null
   * @param state the initial state of a check or radio action (actions start enabled; their
   *   controllers' update decides from then on)
   * @param type the kind of item the action is shown as ("Check", "Radio", "Action", a combo
   *   type...): set as a true value of that key unless the action already holds a value there
   * @param buttonGroupName the group of radio actions the action belongs to, or null
   */
  public static IdeAction getAction(int cmdId, String label, Integer mnemonic,
                                    ArrayResourceBundle bundle, int iconKey, Object data,
                                    boolean state, String type, String buttonGroupName)
  {
    // There is one action per command id. Later calls return the first action unchanged and ignore
    // all their other arguments, so the first caller's label, icon, state and type win.
    IdeAction existing = IdeAction.find(cmdId);
    if (existing != null)
      return existing;

    // "&Bold" gives the name "Bold" and the mnemonic 'B'. Only the first ampersand is taken out.
    String name = stripMnemonic(label);
    if (mnemonic == null)
      mnemonic = mnemonicOf(label);
    // There is no icon unless a bundle and a non-negative index are both given.
    Icon icon = (bundle != null && iconKey >= 0) ? bundle.getIconImpl(iconKey) : null;
    IdeAction action =
      IdeAction.get(cmdId, null, name, IdeMainWindow.ACTION_CATEGORY_TOOLS, mnemonic, icon, data,
                    null, true);
    action.setState(state);
    // The type marks the action without replacing a value it already holds under that key.
    if (type != null && action.getValue(type) == null)
      action.putValue(type, Boolean.TRUE);
    if (buttonGroupName != null)
      action.putValue(BUTTON_GROUP, buttonGroupName);
    if (data != null)
      action.putValue(DATA, data);
    return action;
  }

  /**
   * @return the key bindings of the visual editor's commands
   */
  public static KeyStrokeMap getKeyStrokeMap()
  {
    return _sKeyStrokeMap;
  }

  /**
   * Binds a key stroke to a command.
   */
  public static void bind(KeyStroke keyStroke, int cmdId)
  {
    String cmdName = Ide.findCmdName(cmdId);
    if (keyStroke != null && cmdName != null)
    {
      // Binding a key stroke again replaces its command in the map. The list keeps a single entry
      // per key stroke.
      _sKeyStrokeMap.put(keyStroke, cmdName);
      synchronized (_sBound)
      {
        if (!_sBound.contains(keyStroke))
          _sBound.add(keyStroke);
      }
      // This drops the cached input map so the next getInputMap builds it with this binding.
      _sInputMap = null;
    }
  }

  /**
   * @return the input map of the visual editor: each bound key stroke to its command name
   */
  public static InputMap getInputMap()
  {
    // This returns the cached map and builds it only if bind has dropped it or none exists yet.
    return getInputMap(false);
  }

  /**
   * @param rebuild true to build the map again from the current bindings
   */
  public static synchronized MultiInputMap getInputMap(boolean rebuild)
  {
    if (_sInputMap == null || rebuild)
    {
      MultiInputMap map = new MultiInputMap();
      // The loop runs over a copy of the bound list, so a bind from another thread cannot disturb
      // it.
      for (KeyStroke keyStroke : allKeyStrokes())
        map.put(keyStroke, _sKeyStrokeMap.get(keyStroke));
      _sInputMap = map;
    }
    return _sInputMap;
  }

  /**
   * @return the action's name followed by its first key binding, e.g. "Bold (Ctrl+B)"
   */
  public static String getNameWithAccelerator(IdeAction action, KeyStrokeMap keyMap)
  {
    // A missing name becomes "", so the result is never null.
    String name = (String)action.getValue(Action.NAME);
    if (name == null)
      name = "";
    if (keyMap == null)
      return name;
    String cmdName = Ide.findCmdName(action.getCommandId());
    List<KeyStroke> strokes = (cmdName != null) ? keyMap.getKeyStrokes(cmdName) :
                              Collections.<KeyStroke>emptyList();
    // Without a key map, a command name or any binding, the plain name is returned.
    if (strokes.isEmpty())
      return name;
    return name + " (" + getKeyStrokeText(strokes.get(0)) + ")";
  }

  /**
   * @return the tooltip of a toolbar action: its name with its key binding
   */
  public static String getTooltip(IdeAction action)
  {
    return getNameWithAccelerator(action, getKeyStrokeMap());
  }

  /**
   * @return a key stroke as people write it, e.g. "Ctrl+Shift+F10"
   */
  public static String getKeyStrokeText(KeyStroke keyStroke)
  {
    String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
    String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
    // A stroke without modifiers gives the key text alone, with no leading "+".
    return (modifiers.length() > 0) ? modifiers + "+" + key : key;
  }

  private static List<KeyStroke> allKeyStrokes()
  {
    synchronized (_sBound)
    {
      // The copy is taken under the lock, so callers iterate it without holding the lock.
      return new ArrayList<KeyStroke>(_sBound);
    }
  }

  private static String stripMnemonic(String label)
  {
    if (label == null)
      return null;
    int amp = label.indexOf('&');
    // A label without an ampersand, or with one as its last character, stays as it is: "Save&"
    // remains "Save&".
    if (amp < 0 || amp + 1 >= label.length())
      return label;
    return label.substring(0, amp) + label.substring(amp + 1);
  }

  private static Integer mnemonicOf(String label)
  {
    if (label == null)
      return null;
    int amp = label.indexOf('&');
    if (amp < 0 || amp + 1 >= label.length())
      return null;
    // The mnemonic is the upper-cased character after the ampersand, as an int: "&bold" gives 'B',
    // 66.
    return Integer.valueOf(Character.toUpperCase(label.charAt(amp + 1)));
  }

  /** Key of the radio group an action belongs to. */
  public static final String BUTTON_GROUP = "ButtonGroup";

  /** Key of an action's data. */
  public static final String DATA = "Data";

  /**
   * This map is filled from the keymap resource when the class loads, and after that by bind.
   */
  private static final KeyStrokeMap _sKeyStrokeMap = new KeyStrokeMap();
  private static final List<KeyStroke> _sBound = new ArrayList<KeyStroke>();
  private static MultiInputMap _sInputMap;

  /** The add-in's key bindings (command name=key stroke), as the host's keymap reads them. */
  private static final String KEYMAP = "keymap.properties";

  /**
   * This runs once at class load. A missing resource or a read failure leaves no bindings, and a
   * value KeyStroke.getKeyStroke cannot parse is skipped.
   */
  static
  {
    Properties keymap = new Properties();
    try
    {
      InputStream in = EditorKeys.class.getResourceAsStream(KEYMAP);
      if (in != null)
      {
        keymap.load(in);
        in.close();
      }
    }
    catch (IOException e)
    {
      // no bindings
    }
    for (String cmdName : keymap.stringPropertyNames())
    {
      // Values are trimmed because a properties file keeps trailing spaces in the value.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(keymap.getProperty(cmdName).trim());
      if (keyStroke != null)
      {
        _sKeyStrokeMap.put(keyStroke, cmdName);
        _sBound.add(keyStroke);
      }
    }
  }
}
