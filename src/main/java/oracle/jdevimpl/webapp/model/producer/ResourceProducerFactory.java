package oracle.jdevimpl.webapp.model.producer;

/**
 * Makes the producers of the resources a document refers to, resolving paths against the
 * document.
 */
public interface ResourceProducerFactory
{
  /**
   * The producer of the resource at a path relative to the document (or an absolute URL).
   */
  ResourceProducer getResourceProducer(String path);
}
