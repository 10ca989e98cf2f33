CREATE TABLE greeting (id INT PRIMARY KEY, text VARCHAR(50));
INSERT INTO greeting VALUES (1, 'hello'), (2, 'bonjour');
