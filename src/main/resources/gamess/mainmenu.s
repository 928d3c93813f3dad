# The main menu. "init" runs each time the menu opens, "main" when an entry is chosen.
init:
note.initMenuWord 开始游戏 继续游戏 游戏帮助 音乐设置 更多游戏 退出游戏 6
note.setExitUrl http://localhost/
end

main:
note.getMenuSelect
if 0 newgame
note.getMenuSelect
if 1 continue
note.getMenuSelect
if 2 help
note.getMenuSelect
if 3 music
note.getMenuSelect
if 4 more
note.setMainState 4
end

newgame:
note.clearMainMenu
main.initGame
map.loadMap /map/village.m
main.showMap
map.showMapName 村庄
map.setPlayerTo 7 16 0 false
map.addTouchScript npc 3 5 5 7
map.setControl true
main.return
end

continue:
note.setMainState 2
end

help:
note.toHelp
end

music:
note.setMainState 7
end

more:
note.setMore http://localhost/ true
end
