<?xml version="1.0" encoding="UTF-8"?>
<!-- What the XCCDF 1.2 reports share: the benchmark holding a test result (in a SCAP 1.2 collection
     or alone), its last test result, its profile title, and the rule results shown: all with
     includeUncheckedItems, otherwise those not "notselected" nor "notapplicable". -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:x="http://checklists.nist.gov/xccdf/1.2" xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="x xs">
<xsl:param name="includeUncheckedItems" select="false()"/>
<xsl:key name="rule" match="x:Rule" use="@id"/>
<xsl:variable name="benchmark" select="(//x:Benchmark[x:TestResult])[1]"/>
<xsl:variable name="result" select="$benchmark/x:TestResult[last()]"/>
<xsl:variable name="title" select="normalize-space($benchmark/x:title[1])"/>
<xsl:variable name="profile" select="(//x:Profile[@id = $result/x:profile/@idref]/normalize-space(x:title[1]), string($result/x:profile/@idref))[1]"/>
<xsl:variable name="rows" select="$result/x:rule-result[xs:boolean($includeUncheckedItems) or not(x:result = ('notselected', 'notapplicable'))]"/>
<xsl:function name="x:rule-title" as="xs:string">
<xsl:param name="rr"/>
<xsl:sequence select="(key('rule', $rr/@idref, root($rr))/normalize-space(x:title[1]), string($rr/@idref))[1]"/>
</xsl:function>
</xsl:stylesheet>
