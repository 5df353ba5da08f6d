<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report of a standalone XCCDF 1.2 benchmark: the SCAP 1.2 one reads a lone Benchmark as well. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:import href="scap12-report-html.xsl"/></xsl:stylesheet>
