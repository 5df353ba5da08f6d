<?xml version="1.0" encoding="UTF-8"?>
<!-- Tailors a benchmark whose profile is selected (see profile.xsl): each xccdf:sub is replaced by
     the value its Value has in the TestResult, as the profile and the answers left it. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1">
<xsl:key name="value" match="xccdf:TestResult/xccdf:set-value" use="@idref"/>
<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>
<xsl:template match="xccdf:sub"><xsl:value-of select="key('value', @idref)[last()]"/></xsl:template>
</xsl:stylesheet>
