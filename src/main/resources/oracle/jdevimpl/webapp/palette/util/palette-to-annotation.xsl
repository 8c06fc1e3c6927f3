<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a palette file into the annotation file of one tag library (StandaloneAnnotationUtil).
  The library is chosen by the parameter md:library (its prefix in the palette). Each entry of
  that library (a child element of its jsplibrary element with a name) becomes an
  elementMetadata element; the entry's other simple children are copied into it.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:md="http://xmlns.oracle.com/bali/xml/metadata"
                exclude-result-prefixes="md">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>

  <xsl:param name="md:library"/>

  <xsl:template match="/">
    <xsl:variable name="libraries" select="//jsplibrary[normalize-space(prefix) = $md:library]"/>
    <metadataDefinition xmlns="http://xmlns.oracle.com/bali/xml/metadata"
                        library="{$md:library}">
      <xsl:if test="$libraries/uri">
        <xsl:attribute name="uri">
          <xsl:value-of select="normalize-space($libraries/uri)"/>
        </xsl:attribute>
      </xsl:if>
      <xsl:apply-templates select="$libraries/*[name or @name]"/>
    </metadataDefinition>
  </xsl:template>

  <xsl:template match="*">
    <elementMetadata xmlns="http://xmlns.oracle.com/bali/xml/metadata">
      <xsl:attribute name="elementName">
        <xsl:value-of select="normalize-space(@name | name)"/>
      </xsl:attribute>
      <xsl:for-each select="*[not(self::name)][not(*)]">
        <xsl:element name="{local-name()}">
          <xsl:value-of select="normalize-space(.)"/>
        </xsl:element>
      </xsl:for-each>
    </elementMetadata>
  </xsl:template>
</xsl:stylesheet>
