/*
 * Reads visual-designer EL settings from the hash structure of the extension hook registered under
 * HOOK_ID, through a lazily created singleton. Each getter returns null when its setting is absent
 * or unrecognised, so callers can tell "not configured" apart from a real value.
 */
package oracle.jdevimpl.webapp.common;

import javax.ide.extension.ElementName;

import oracle.ide.ExtensionRegistry;
import oracle.ide.extension.HashStructureHook;
import oracle.javatools.data.HashStructureAdapter;

public final class VisualEditorELCustomizations
  extends HashStructureAdapter 
 {
  private static VisualEditorELCustomizations _customizations;
    
  /**
   * Synchronized so that concurrent first calls create only one instance; the hook's structure is
   * captured at that moment.
   */
  public synchronized static VisualEditorELCustomizations getVisualEditorELCustomizations()
   {
     if (_customizations == null)
       _customizations = new VisualEditorELCustomizations();
     return _customizations;
   }

  public Boolean isResolveUserExpressions ()
   {
     // Any present value other than "true" (ignoring case) yields FALSE rather than null.
     String value = _hash.getString("resolve-user-expressions/#text");
     if (value != null)
        return value.equalsIgnoreCase("true");
     return null;
   }
   
   public Integer getFallbackValueType ()
    {
      int type;
      String value = _hash.getString("fallback-value-type/#text");
      if (value != null)
       {
        // Maps the four known names to 0 to 3, for example "None" gives 2; matching here is
        // case-sensitive, unlike the boolean setting.
        if ("FullExpression".equals(value))
         type = 0;
        else if ("AbbreviatedExpression".equals(value))
         type = 1;
        else if ("None".equals(value))
         type = 2;
        else if ("DummyData".equals(value))
         type = 3;
        else
         return null;
       }
      else
       return null;
        
      return type;
    }
  
   
   VisualEditorELCustomizations()
    {
      // If getHook yields null, construction fails with a NullPointerException.
      super(getShapingHook().getHashStructure());
    }

  static HashStructureHook getShapingHook() {
      return (HashStructureHook)ExtensionRegistry.getExtensionRegistry().getHook(HOOK_ID);
  }

  public static final ElementName HOOK_ID =
      new ElementName("http://xmlns.oracle.com/ide/customization", "visualdesigner-el-customization");
 }
