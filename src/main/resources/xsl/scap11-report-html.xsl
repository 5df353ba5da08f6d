<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report of an assessed SCAP 1.0/1.1 (XCCDF 1.1) benchmark: the report of reportv2.xsl. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="reportv2.xsl"/>
<xsl:param name="report-kind" select="'SCAP 1.1 Assessment Report'"/>
</xsl:stylesheet>
