<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:counter="xalan://calvito.extensions.Counter"
    xmlns:dt="xalan://calvito.extensions.DateTime"
    xmlns:text="xalan://calvito.extensions.Text"
    xmlns:wm="xalan://calvito.extensions.WritingMode"
    exclude-result-prefixes="counter dt text wm">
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
          <xsl:variable name="count" select="counter:new('5')"/>
          <fo:block><fo:external-graphic src="url('dot.png')"/></fo:block>
          <fo:block>[<xsl:value-of select="$SYSTEM"/>]<xsl:value-of select="$QUEUE"/></fo:block>
          <fo:block>counter <xsl:value-of select="counter:add($count, '2')"/></fo:block>
          <fo:block>date <xsl:value-of select="dt:getDate('yyyy-MM-dd', '86400')"/></fo:block>
          <fo:block>words <xsl:value-of select="text:wordCount('one two three')"/></fo:block>
          <xsl:for-each select="nsml">
            <fo:block font-weight="bold">
              <xsl:value-of select=".//f[@id='title']"/>
              (<xsl:value-of select="wm:getWritingMode(string(.//f[@id='title']))"/>)
            </fo:block>
            <fo:block><xsl:value-of select=".//body"/></fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
