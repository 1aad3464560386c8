<?xml version="1.0" encoding="UTF-8"?>
<!-- Default breakout stylesheet: the story's elements of class "breakout", each in a div of that
     class. A story without them gives a page without the quoted class name, so no breakout is
     shown (StoryPagerItem looks for it). -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style type="text/css">
          body { margin: 0; padding: 8px 12px; font-family: sans-serif; line-height: 1.4; color: #1a1a1a; background: #f2f2f2; }
          img { max-width: 100%; height: auto; }
        </style>
      </head>
      <body>
        <xsl:comment/>
        <xsl:for-each select="//*[contains(concat(' ', normalize-space(@class), ' '), ' breakout ')]">
          <div class="breakout">
            <xsl:apply-templates select="node()"/>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates select="node()"/>
      <xsl:if test="not(node()) and not(contains(' area base br col hr img input link meta param source wbr ', concat(' ', local-name(), ' ')))">
        <xsl:comment/>
      </xsl:if>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
