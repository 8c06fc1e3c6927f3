package oracle.jdevimpl.webapp.model.css.dom;

import java.net.URL;

import oracle.jdevimpl.webapp.model.producer.ResourceProducer;

import org.w3c.dom.Node;

/**
 * A style sheet: its rules, media, CSS level and the resource it was read from.
 */
public class OCSSStyleSheet
{
  public OCSSStyleSheet(String title, String cssVersion, ResourceProducer resourceProducer)
  {
  }

  public OCSSStyleSheet(String title, String cssVersion, URL url)
  {
  }

  public OCSSStyleSheet(Node ownerNode, String title, String cssVersion)
  {
  }
}
