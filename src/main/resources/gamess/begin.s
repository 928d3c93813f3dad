# Start of the program: the logo, the music question, then the main menu.
main:
main.setLogoBgColor 0 0 0
main.addImageLogo /logo.png 20 1001
main.addMusicLogo 1002
main.toMenu
end
