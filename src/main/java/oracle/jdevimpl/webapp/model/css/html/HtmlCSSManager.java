/*
 * Keeps one values assigner for each media string and reuses it while the document's valid
 * stylesheets for that media stay the same. A lookup sets the target CSS version and collects the
 * valid sheets into an array. It compares that array with the cached one, then either returns the
 * cached assigner or builds a new one from the user-agent, user and document styles. Changing the
 * user style or its source, or any reset, empties the cache.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheetSource;

public class HtmlCSSManager extends CSSManager<ONode>
{
   
  /**
   * The key is only the media string, so calls for different style managers with the same media
   * share one entry.
   */
  private Map<String, AssignerData> assignerCache = new HashMap<String, AssignerData>();

   
   @Override
   public void setUserStyle(OCSSStyleSheet userStyle)
   {
      assignerCache.clear();
      super.setUserStyle(userStyle);
   }

   @Override
   public void setUserStyleSource(OCSSStyleSheetSource usSource)
   {
      // As for setUserStyle: cached assigners hold the old user style.
      assignerCache.clear();
      super.setUserStyleSource(usSource);
   }

   /**
    * The cache is cleared even when documenStateOnly is true.
    */
   @Override
   public void reset(boolean documenStateOnly)
   {
      assignerCache.clear();
      super.reset(documenStateOnly);
   }
   
   /**
    * The content's document must be an OViewDocument, or the cast throws ClassCastException.
    */
   @Override
   public CSSValuesAssigner<ONode> getCSSValuesAssigner(ONode content, String media)
   {
         OViewDocument doc = (OViewDocument)content.getDocument();
         return getCSSValuesAssigner(doc, doc.getStylesManager(), media);
   }

   /**
    * Passes a null document, so an assigner created through this entry point is built without one.
    */
   public synchronized CSSValuesAssigner<ONode> getCSSValuesAssigner(DocumentStylesManager styleManager, String media)
   {
      return getCSSValuesAssigner(null, styleManager, media);
   }
   
   private CSSValuesAssigner<ONode> getCSSValuesAssigner(OViewDocument doc, DocumentStylesManager styleManager, String media)
   {
      styleManager.setTargetCSSVersion(getUsedCSSLevel().getNamespace());

      AssignerData data = assignerCache.get(media);
      if (data == null)
      {
         data = new AssignerData();
         data.validStyles = getDocStyles(styleManager, media);
         data.assigner = new HtmlCSSValuesAssigner(doc, getUserAgentStyle(), getUserStyle(), data.validStyles, media, getUsedCSSLevel());
         assignerCache.put(media, data);
      }
      else 
      {
         OCSSStyleSheet[] docStyles = getDocStyles(styleManager, media);
         // Arrays.equals compares the sheets one by one and in order: with a cached [a, b], a new
         // [a, b] reuses the assigner, while [b, a] or [a] builds a new one.
         if (!Arrays.equals(docStyles, data.validStyles)){
            data.validStyles = docStyles;
            data.assigner = new HtmlCSSValuesAssigner(doc, getUserAgentStyle(), getUserStyle(), data.validStyles, media, getUsedCSSLevel());
         }
      }
      return data.assigner;
   }

   private OCSSStyleSheet[] getDocStyles(DocumentStylesManager styleManager, String media)
   {
      styleManager.setTargetCSSVersion(getUsedCSSLevel().getNamespace());
      List<OCSSStyleSheet> styles = new LinkedList<OCSSStyleSheet>();

      // The media is set before getValidStyles because the valid list depends on it.
      styleManager.setMedia(media);
      Iterable<OCSSStyleSheet> docStyles = styleManager.getValidStyles();
      for (OCSSStyleSheet docStyle : docStyles){
         styles.add(docStyle);
      }
      // Copying into a new array gives a snapshot that later lookups compare against.
      OCSSStyleSheet[] validStyles = new OCSSStyleSheet[styles.size()];
      styles.toArray(validStyles);
      return validStyles;
   }

   /**
    * Per-media pair of a sheet snapshot and the assigner built from it, replaced together whenever
    * the snapshot changes.
    */
   private static class AssignerData{

       private OCSSStyleSheet[] validStyles;
       private CSSValuesAssigner<ONode> assigner;
   }

  
}
