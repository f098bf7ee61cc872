<?xml version="1.0" encoding="UTF-8"?>
<!-- Reply of EchoApplication's echo operation (a MessageContext). First line: the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Re: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;Hello </xsl:text><xsl:value-of select="user/name"/>
		<xsl:text>, you wrote "</xsl:text><xsl:value-of select="subject"/>
		<xsl:text>" to </xsl:text><xsl:value-of select="to"/>
		<xsl:text>.&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
