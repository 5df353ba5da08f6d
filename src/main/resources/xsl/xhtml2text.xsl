<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders an XHTML page as plain text: headings, paragraphs and list items on lines of their own. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:h="http://www.w3.org/1999/xhtml">
<xsl:output method="text"/>
<xsl:template match="/"><xsl:apply-templates select="//h:body"/></xsl:template>
<xsl:template match="h:h1|h:h2|h:h3|h:p|h:li"><xsl:value-of select="normalize-space(.)"/><xsl:text>&#10;&#10;</xsl:text></xsl:template>
<xsl:template match="text()"/>
<xsl:template match="*"><xsl:apply-templates/></xsl:template>
</xsl:stylesheet>
