<?xml version="1.0" encoding="UTF-8"?>
<!-- Text report of an XCCDF 1.2 test result: title, profile, target, score, one line per rule result. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:x="http://checklists.nist.gov/xccdf/1.2" exclude-result-prefixes="x">
<xsl:include href="scap12-report-common.xsl"/>
<xsl:output method="text"/>
<xsl:template match="/">
<xsl:value-of select="$title, concat('Profile: ', $profile), concat('Target: ', $result/x:target[1]), concat('Score: ', $result/x:score[1]), ''" separator="&#10;"/>
<xsl:for-each select="$rows"><xsl:value-of select="concat('&#10;', x:rule-title(.), ' ... ', x:result)"/></xsl:for-each>
<xsl:text>&#10;</xsl:text>
</xsl:template>
</xsl:stylesheet>
