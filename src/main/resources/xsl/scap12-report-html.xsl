<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report of an XCCDF 1.2 test result: title, profile, target, score, one row per rule result. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:x="http://checklists.nist.gov/xccdf/1.2" exclude-result-prefixes="x">
<xsl:include href="scap12-report-common.xsl"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$title"/></title></head><body>
<h1><xsl:value-of select="$title"/></h1>
<table>
<tr><th>Profile</th><td><xsl:value-of select="$profile"/></td></tr>
<tr><th>Target</th><td><xsl:value-of select="$result/x:target[1]"/></td></tr>
<tr><th>Score</th><td><xsl:value-of select="$result/x:score[1]"/></td></tr>
</table>
<table>
<tr><th>Rule</th><th>Result</th></tr>
<xsl:for-each select="$rows"><tr><td><xsl:value-of select="x:rule-title(.)"/></td><td><xsl:value-of select="x:result"/></td></tr></xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
