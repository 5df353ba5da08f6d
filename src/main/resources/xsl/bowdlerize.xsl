<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a results document for the XML report, leaving out the values that hold passwords. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
<xsl:template match="*[local-name()='set-value' or local-name()='fact'][matches(@idref|@name, 'password', 'i')]"/>
</xsl:stylesheet>
