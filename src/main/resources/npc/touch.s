# Touch tiles: each label is a tag given to map.addTouchScript.
npc:
main.say "村民：&，田野里有怪物出没，出门前小心！" -1 0 1
main.toSelectSay "村民：还有什么要问的吗？" 田野在哪,没有了
main.getSelect
if 0 field
main.say "&：没有了，谢谢。" -1 0 1
main.return
end

field:
main.say "村民：顺着小路一直往南走就到了。" -1 0 1
map.toYESNO 现在就去田野吗？
if true go
main.say "&：我再准备一下。" -1 0 1
main.return
end

go:
main.say "村民：一路小心！" -1 0 1
main.return
end

shop:
main.toSelectSay "店主：要买点什么，还是卖点什么？" 买东西,卖东西,不用了
main.getSelect
if 0 buy
main.getSelect
if 1 sell
main.say "店主：欢迎再来。" -1 0 1
main.return
end

buy:
main.toBuyMenu 40123 0 1 false
main.return
end

sell:
main.toSellMenu false
main.return
end
