<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV report of an XCCDF 1.2 test result, one line per rule result; the include* parameters add
     the header row and the target address, user, rule weight, remediation and score columns. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:x="http://checklists.nist.gov/xccdf/1.2" xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="x xs">
<xsl:include href="scap12-report-common.xsl"/>
<xsl:output method="text"/>
<xsl:param name="includeHeaderRow" select="false()"/>
<xsl:param name="includeTargetIP" select="false()"/>
<xsl:param name="includeUsername" select="false()"/>
<xsl:param name="includeRuleScoring" select="false()"/>
<xsl:param name="includeRemediation" select="false()"/>
<xsl:param name="includeScoring" select="true()"/>
<xsl:template match="/">
<xsl:if test="xs:boolean($includeHeaderRow)">
<xsl:value-of select="x:line(('Target', 'Target IP'[xs:boolean($includeTargetIP)], 'User'[xs:boolean($includeUsername)], 'Rule ID', 'Rule', 'Result', 'Weight'[xs:boolean($includeRuleScoring)], 'Remediation'[xs:boolean($includeRemediation)], 'Score'[xs:boolean($includeScoring)]))"/>
</xsl:if>
<xsl:for-each select="$rows">
<xsl:value-of select="x:line((string($result/x:target[1]), string($result/x:target-address[1])[xs:boolean($includeTargetIP)], string($result/x:identity)[xs:boolean($includeUsername)], string(@idref), x:rule-title(.), string(x:result), string(@weight)[xs:boolean($includeRuleScoring)], normalize-space(key('rule', @idref)/x:fixtext[1])[xs:boolean($includeRemediation)], string($result/x:score[1])[xs:boolean($includeScoring)]))"/>
</xsl:for-each>
</xsl:template>
<xsl:function name="x:line" as="xs:string">
<xsl:param name="fields" as="xs:string*"/>
<xsl:sequence select="concat(string-join(for $f in $fields return concat('&quot;', replace($f, '&quot;', '&quot;&quot;'), '&quot;'), ','), '&#10;')"/>
</xsl:function>
</xsl:stylesheet>
