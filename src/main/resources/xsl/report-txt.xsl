<?xml version="1.0" encoding="UTF-8"?>
<!-- Text report of an assessed XCCDF 1.1 benchmark: title, profile, target, score, then one line per
     rule "result  id  title"; rules not selected or not applicable only with $includeUncheckedItems. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1">
<xsl:output method="text"/>
<xsl:param name="includeUncheckedItems" select="false()"/>
<xsl:variable name="tr" select="(//xccdf:TestResult)[last()]"/>
<xsl:variable name="nl" select="'&#10;'"/>

<xsl:template match="/">
	<xsl:value-of select="concat('Benchmark: ', xccdf:Benchmark/xccdf:title[1], $nl,
		'Profile: ', $tr/xccdf:profile/@idref, $nl,
		'Target: ', $tr/xccdf:target[1], ' ', $tr/xccdf:target-address[1], $nl,
		'Score: ', format-number(number($tr/xccdf:score[1]), '0.00'), $nl, $nl)"/>
	<xsl:for-each select="//xccdf:Rule">
		<xsl:variable name="result" select="(($tr/xccdf:rule-result[@idref = current()/@id])[last()]/xccdf:result, 'notselected')[1]"/>
		<xsl:if test="$includeUncheckedItems or not($result = ('notselected', 'notapplicable'))">
			<xsl:value-of select="concat($result, '  ', @id, '  ', normalize-space(xccdf:title[1]), $nl)"/>
		</xsl:if>
	</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
