<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="SYSTEM"/>
  <xsl:param name="QUEUE"/>
  <xsl:template match="/NSMLRoot">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="14pt">[<xsl:value-of select="$SYSTEM"/>]<xsl:value-of select="$QUEUE"/></fo:block>
          <xsl:for-each select="nsml">
            <fo:block font-weight="bold" space-before="1em"><xsl:value-of select=".//f[@id='title']"/></fo:block>
            <fo:block><xsl:value-of select=".//body"/></fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
