# Script used by GameMenuTest: what a script a player reaches gives, one section a tab.
points:
map.addAttribute 2
end
equip:
main.addEquip 0 1 1
main.addEquip 0 3 1
end
potions:
main.addProp 1 4 2
end
skill:
map.addSkillDot 4
end
mission:
map.addMission 主线 去田野看看
end
scrolls:
main.addProp 11 4 2
end
