<?xml version="1.0" encoding="UTF-8"?>
<!-- Error reply of an operation (an ErrorContext; stack may be missing). First line: the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Error: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;</xsl:text><xsl:value-of select="errStr"/>
		<xsl:text>&#10;</xsl:text>
		<xsl:if test="stack">
			<xsl:text>&#10;</xsl:text><xsl:value-of select="stack"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
