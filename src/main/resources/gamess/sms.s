# The paid items page (the game menu's 商城 tab). "init" lists the offers, "main" shows the
# offer chosen (note.getSelect), "send" sends its message; the send answers true only when the
# message was sent, and only then is the offer granted.
init:
# The count is read first, then id and name pairs: the last pair written is the first row.
note.setNoteOption 双倍经验 2 重生十字章 1 2
end

main:
note.getSelect
if 2 mainExp
note.setNoteInfo 2 "" "重生十字章一枚：死亡后可原地复活。信息费2元，按确定发送短信购买。"
end

mainExp:
note.setNoteInfo 4 "" "双倍经验：此后打败敌人获得的经验加倍。信息费4元，按确定发送短信购买。"
end

send:
note.getSelect
if 2 sendExp
note.sendSms 5550100 1
if true revive
note.setCue 短信发送失败，未能购买
end

revive:
main.addProp 13 4 1
note.setCue 购买成功，获得重生十字章
end

sendExp:
note.sendSms 5550100 2
if true doubleExp
note.setCue 短信发送失败，未能购买
end

doubleExp:
main.setExpMultiple 2
note.setCue 购买成功，经验加倍
end
