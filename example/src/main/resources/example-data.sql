INSERT INTO red_app_fn (app_fn, app_id) VALUES ('course', 'SIS'), ('grades', 'SIS');
INSERT INTO red_roles VALUES ('advisor', 'course', 'R', 'X', 'X', 'X'), ('advisor', 'grades', 'R', 'R', 'X', 'X');
INSERT INTO red_group (group_id, group_desc) VALUES ('ADVISORS', 'Academic advisors');
INSERT INTO red_role_mapping (group_id, role_id) VALUES ('ADVISORS', 'advisor');
INSERT INTO red_user (user_id, first_name, last_name, stu_id, email) VALUES ('jdoe', 'Jane', 'Doe', 'S100', 'jdoe@example.edu');
INSERT INTO red_user_group (user_id, group_id) VALUES ('jdoe', 'ADVISORS');
INSERT INTO red_org_domain_mapping (group_id, level_1, level_2) VALUES ('ADVISORS', 'MAIN', 'ENG');
INSERT INTO red_property_domain_mapping (entity_type, entity_id, property_id, value) VALUES ('APPLICATION', 'SIS', 'THEME', 'light');
INSERT INTO red_property_domain_mapping (entity_type, entity_id, property_id, value) VALUES ('USER', 'JDOE', 'PAGE_SIZE', '20');
