[playlist]
NumberOfEntries=2
File1=http://listen.stream-cdn.example/stream/main.mp3
Title1=The station, live
Length1=-1
File2=http://listen.stream-cdn.example/stream/backup.mp3
Title2=The station, live (backup)
Length2=-1
Version=2
