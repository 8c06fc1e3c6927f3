package oracle.jdevimpl.webapp.model.producer;

import java.net.URL;

/**
 * A resource a page refers to (a style sheet, an image): where it is, its bytes and text, and
 * whether it changed since it was read. Producers of the same resource are equal, so they can key
 * caches.
 */
public interface ResourceProducer
{
  /**
   * The resource's URL, or null when it has none.
   */
  URL getResourceURL();

  /**
   * The resource's bytes, or null when it cannot be read.
   */
  byte[] getResourceByteArray();

  /**
   * The resource's text, or null when it cannot be read.
   */
  String getResourceText();

  /**
   * The producer of a resource given by a path relative to this one (or an absolute URL).
   */
  ResourceProducer getDerivedResourceProducer(String relativePath);

  /**
   * Whether the resource can change while it is used (files can, resources of the add-in cannot).
   */
  boolean canExpire();

  /**
   * Whether the resource changed since this producer last read it.
   */
  boolean isExpired();
}
