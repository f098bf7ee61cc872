<?xml version="1.0" encoding="UTF-8"?>
<!-- Reply to a known user whose subject names no operation (an IndexContext): the operations they may use. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Unknown operation: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;No operation matches "</xsl:text><xsl:value-of select="subject"/>
		<xsl:text>".&#10;</xsl:text>
		<xsl:if test="not(infos/item)">
			<xsl:text>You may use no operation.&#10;</xsl:text>
		</xsl:if>
		<xsl:if test="infos/item">
			<xsl:text>Start the subject with one of these:&#10;&#10;</xsl:text>
		</xsl:if>
		<xsl:for-each select="infos/item">
			<xsl:value-of select="name"/>
			<xsl:if test="desc">
				<xsl:text> - </xsl:text><xsl:value-of select="desc"/>
			</xsl:if>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
