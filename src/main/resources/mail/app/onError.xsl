<?xml version="1.0" encoding="UTF-8"?>
<!-- Reply to a message whose operation failed (an ErrorContext). First line: the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Failed: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;Your message "</xsl:text><xsl:value-of select="subject"/>
		<xsl:text>" failed with this error:&#10;&#10;</xsl:text><xsl:value-of select="errStr"/>
		<xsl:text>&#10;&#10;</xsl:text><xsl:value-of select="stack"/>
		<xsl:text>&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
